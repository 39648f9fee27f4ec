package org.welrano.decklight.bouncelets.music;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.welrano.AudioTestUtils;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.bouncelets.audio.analysis.Formants;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.CrossSynth;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bouncelets.music.effect.Cosmos;
import org.welrano.decklight.bouncelets.music.effect.Saturate;
import org.welrano.decklight.bouncelets.music.ports.OutTone;
import org.welrano.decklight.bouncelets.music.tone.Saw;
import org.welrano.decklight.bouncelets.music.tone.Sine;
import org.welrano.decklight.bouncelets.music.tone.Square;
import org.welrano.decklight.bouncelets.music.tone.Synth;
import org.welrano.decklight.bouncelets.music.tone.Triangle;
import org.welrano.decklight.play.PlayState;

/**
 * The Vocoder effect's graph in its first mode (blocks of 64, windows of 512, overlap 8).
 */
public class VocoderGraphTest {

	private static final int RATE = 44100;

	/** Plays its signal from time 0 and records its input at its time. */
	static class Tap extends Bouncelet {
		public InAudio in = new InAudio("in", "recorded");
		public OutAudio out = new OutAudio("out", "signal");
		float[] signal = new float[0];
		final float[] recorded = new float[3 * RATE];
		volatile long end;

		Tap() {
			super("test.tap", "Tap");
		}

		@Override
		public void cycle() {
			int t = (int) getTime();
			out.prepare(1, 64, WindowInfo.noWindow(64));
			for (int i = 0; i < 64; i++) {
				out.get().data[0][i] = t + i < signal.length ? signal[t + i] : 0f;
			}
			WaveData wave = in.read();
			if (wave != null && t + 64 <= recorded.length) {
				System.arraycopy(wave.data[0], 0, recorded, t, 64);
			}
			end = t + 64;
		}
	}

	private Decklight server;
	private Saw saw;
	private Sine sine;
	private Square square;
	private Synth synth;
	private Cosmos cosmos;
	private PlayTone play;
	private CrossSynth vocoder;
	private OutTone current;
	private final Tap output = new Tap();
	private final Tap carrier = new Tap();

	@Before
	public void start() {
		AudioConfig.setBlockSize(PowerOf2.p64);
		server = new Decklight();
	}

	@After
	public void stop() {
		server.dispose();
		AudioConfig.setBlockSize(PowerOf2.p512);
	}

	/** Builds the graph as Vocoder.initEngine and SoundEffect do, on the signal. */
	private void build(float[] voice) {
		saw = new Saw();
		sine = new Sine();
		square = new Square();
		synth = new Synth();
		Triangle triangle = new Triangle();
		Saturate saturate = new Saturate();
		cosmos = new Cosmos();
		play = new PlayTone();
		WaveToSpectrum wave2spectrum = new WaveToSpectrum();
		WaveToSpectrum wave2spectrumF = new WaveToSpectrum();
		Formants formants = new Formants();
		vocoder = new CrossSynth();
		SpectrumToWave spectrum2wave = new SpectrumToWave();
		carrier.signal = voice;
		for (Bouncelet b : new Bouncelet[] { saw, sine, triangle, square, synth, saturate, cosmos, play, formants, vocoder, output, carrier }) {
			server.addBouncelet(b);
		}
		server.addBouncelet(wave2spectrum);
		server.addBouncelet(wave2spectrumF);
		server.addBouncelet(spectrum2wave);
		server.addConnection(wave2spectrum.outSpectrum(), vocoder.inSpectrum);
		server.addConnection(vocoder.outSpectrum, spectrum2wave.inSpectrum());
		server.addConnection(spectrum2wave.outAudio(), output.in);
		server.addConnection(saw.outTone, saturate.inTone);
		server.setInput(saturate.inLevel, 3.0);
		server.setInput(synth.inMultiplier, 3);
		server.setInput(synth.inCentroid, 1.0);
		server.addConnection(cosmos.outTone(), play.inTone);
		server.addConnection(play.outAudio, wave2spectrum.inAudio());
		server.addConnection(play.outAudio, carrier.in);
		server.addConnection(carrier.out, wave2spectrumF.inAudio());
		server.addConnection(wave2spectrumF.outSpectrum(), formants.inSpectrum);
		server.addConnection(formants.outShape, vocoder.inShape);
		for (WaveToSpectrum analysis : new WaveToSpectrum[] { wave2spectrum, wave2spectrumF }) {
			server.setInput(analysis.inOverlap(), PowerOf2.p8);
			server.setInput(analysis.inWindowSize(), PowerOf2.p512);
		}
		server.setInput(play.inFrequency, 165.0);
		select(0);
		server.commit(0);
	}

	/** What the Tone combo does for an item. */
	private void select(int index) {
		OutTone[] sources = { saw.outTone, sine.outTone, square.outTone, synth.outTone, sine.outTone, square.outTone, square.outTone, saw.outTone, square.outTone, sine.outTone, square.outTone };
		double[] depths = { 4.0, 4.0, 4.0, 0.0, 3.0, 3.0, 4.0, 3.0, 4.0, 4.0, 4.0 };
		int[] num = { 1, 3, 1, 1, 2, 201, 1, 5, 2, 30, 7 };
		int[] den = { 1, 2, 1, 1, 1, 199, 2, 2, 5, 17, 10 };
		double[] centroids = { 0.25, 0.25, 0.25, 0.5, 0.5, 0.25, 0.6, 0.25, 0.25, 0.25, 0.75 };
		if (current != null) {
			server.removeConnection(current, cosmos.inTone());
		}
		server.addConnection(sources[index], cosmos.inTone());
		current = sources[index];
		server.setInput(cosmos.inDepth(), depths[index]);
		server.setInput(cosmos.inNumerator(), num[index]);
		server.setInput(cosmos.inDenominator(), den[index]);
		server.setInput(vocoder.inWhitening, centroids[index]);
	}

	private void run(long frames) throws InterruptedException {
		server.setPlayState(PlayState.PLAY, 0, null);
		server.commit(0);
		long deadline = System.currentTimeMillis() + 20000;
		while (output.end < frames && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
	}

	/** A buzz at 120 Hz through resonators at 700 and 2200 Hz, silent from..to seconds. */
	private static float[] voice(double seconds, double silentFrom, double silentTo) {
		float[] x = new float[(int) (seconds * RATE)];
		for (int i = 0; i < x.length; i++) {
			boolean pulse = i * 120 / RATE != (i - 1) * 120 / RATE;
			x[i] = pulse && (i < silentFrom * RATE || i >= silentTo * RATE) ? 0.003f : 0f;
		}
		resonate(x, 700, 80);
		resonate(x, 2200, 120);
		return x;
	}

	private static void resonate(float[] x, double frequency, double bandwidth) {
		double r = Math.exp(-Math.PI * bandwidth / RATE);
		double y1 = 0, y2 = 0;
		for (int i = 0; i < x.length; i++) {
			double y = x[i] + 2 * r * Math.cos(2 * Math.PI * frequency / RATE) * y1 - r * r * y2;
			y2 = y1;
			x[i] = (float) (y1 = y);
		}
	}

	/** Sum of the magnitudes at harmonics of f, over the sum at the frequencies halfway between. */
	private static double harmonicity(float[] x, int from, int to, double f) {
		double on = 0;
		double between = 0;
		for (int k = 1; k <= 12; k++) {
			on += AudioTestUtils.magnitude(x, from, to, k * f, RATE);
			between += AudioTestUtils.magnitude(x, from, to, (k - 0.5) * f, RATE);
		}
		return on / between;
	}

	@Test
	public void followsTheVoiceEnvelopeWithTheCarrierPitch() throws Exception {
		build(voice(1.3, 0.5, 0.8));
		// the Frequency slider goes to 330 Hz at 0.8 s, when the voice comes back
		server.setInput(play.inFrequency, 330.0);
		server.commit(64 * 551);
		run(RATE * 13 / 10);
		float[] out = output.recorded;
		double voiced = AudioTestUtils.rms(out, RATE / 10, RATE / 2);
		double silent = AudioTestUtils.rms(out, RATE * 6 / 10, RATE * 8 / 10);
		assertTrue(voiced > 0.01);
		assertTrue(silent < voiced * 1e-3);
		assertTrue(harmonicity(out, RATE / 10, RATE / 2, 165) > 5);
		assertTrue(harmonicity(out, RATE * 9 / 10, RATE * 13 / 10, 330) > 5);
	}

	/** Magnitudes every 20 Hz up to 6 kHz in 8192 frames, of unit norm. */
	private static double[] spectrum(float[] x, int from) {
		double[] result = new double[300];
		double norm = 0;
		for (int k = 0; k < result.length; k++) {
			result[k] = AudioTestUtils.magnitude(x, from, from + 8192, 20 * (k + 1), RATE);
			norm += result[k] * result[k];
		}
		for (int k = 0; k < result.length; k++) {
			result[k] /= Math.sqrt(norm);
		}
		return result;
	}

	@Test
	public void eachToneItemGivesItsOwnCarrier() throws Exception {
		build(voice(2, 2, 2));
		for (int index = 1; index < 11; index++) {
			select(index);
			server.commit(index * 10240L);
		}
		run(11 * 10240);
		double[][] spectra = new double[11][];
		for (int index = 0; index < 11; index++) {
			spectra[index] = spectrum(carrier.recorded, index * 10240 + 2048);
		}
		double min = 9;
		for (int a = 0; a < 11; a++) {
			for (int b = 0; b < a; b++) {
				double distance = 0;
				for (int k = 0; k < spectra[a].length; k++) {
					distance += (spectra[a][k] - spectra[b][k]) * (spectra[a][k] - spectra[b][k]);
				}
				min = Math.min(min, Math.sqrt(distance));
			}
		}
		assertTrue("closest pair " + min, min > 0.2);
	}

	/** Output over carrier magnitude at the harmonic of 165 Hz. */
	private double gain(int harmonic) {
		return AudioTestUtils.magnitude(output.recorded, RATE / 5, RATE, harmonic * 165, RATE)
				/ AudioTestUtils.magnitude(carrier.recorded, RATE / 5, RATE, harmonic * 165, RATE);
	}

	@Test
	public void showsTheFormantsOfTheVoice() throws Exception {
		build(voice(1.3, 2, 2));
		run(RATE);
		// harmonics 4 and 5 around 700 Hz, 13 and 14 around 2200 Hz, 9 between, 18 above
		double first = Math.max(gain(4), gain(5));
		double second = Math.max(gain(13), gain(14));
		assertTrue(first > 4 * gain(9));
		assertTrue(second > 2 * gain(9));
		assertTrue(second > 4 * gain(18));
	}
}
