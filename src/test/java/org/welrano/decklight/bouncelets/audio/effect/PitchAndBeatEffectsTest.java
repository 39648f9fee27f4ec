package org.welrano.decklight.bouncelets.audio.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.welrano.AudioTestUtils;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PhaseLockedVocoder.PickMode;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchScrew;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftVocoder;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.time.BeatBox;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.PitchShiftRollers;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.macro.IncarnatedBouncelet;
import org.welrano.decklight.play.PlayState;

/**
 * The bouncelets of PitchBox's Pitch Shift, Beat Filter and Pitch Screw, in Decklight graphs with
 * the block, window and overlap PitchBox gives them.
 */
public class PitchAndBeatEffectsTest {

	private static final int RATE = 44100;
	private static final float[] TONE = AudioTestUtils.tones(RATE, 2.0, 0.3, 440.0)[0];

	private final List<Decklight> servers = new ArrayList<Decklight>();
	private int latency;

	@After
	public void dispose() {
		for (Decklight server : servers) {
			server.dispose();
		}
		AudioConfig.setBlockSize(PowerOf2.p512);
	}

	/** Plays blocks of the signal. */
	private static class Player extends Bouncelet {
		public OutAudio outAudio = new OutAudio("out", "Signal");
		private final float[] signal;
		private int position;

		Player(float[] signal) {
			super("test.player", "Signal");
			this.signal = signal;
		}

		@Override
		public void cycle() {
			int n = AudioConfig.blockSize();
			outAudio.prepare(1, n, WindowInfo.noWindow(n));
			for (int i = 0; i < n; i++, position++) {
				outAudio.get().data[0][i] = position < signal.length ? signal[position] : 0f;
			}
		}
	}

	/** Records as many frames as the signal has, and the latency. */
	private static class Recorder extends Bouncelet {
		public InAudio inAudio = new InAudio("in", "Result");
		private final float[] data;
		private final CountDownLatch done = new CountDownLatch(1);
		private int position;
		private int latency;

		Recorder(int length) {
			super("test.recorder", "Result");
			data = new float[length];
		}

		@Override
		public void cycle() {
			WaveData wave = inAudio.read();
			for (int i = 0; wave != null && i < wave.nbFrames && position < data.length; i++) {
				data[position++] = wave.data[0][i];
			}
			if (wave != null && position == data.length && done.getCount() > 0) {
				latency = wave.latency;
				done.countDown();
			}
		}
	}

	private Decklight server() {
		Decklight server = new Decklight();
		servers.add(server);
		return server;
	}

	/** Plays the signal through the graph set up on the server, from in to out; returns the output. */
	private float[] render(Decklight server, float[] signal, InAudio in, OutAudio out) throws InterruptedException {
		Player player = new Player(signal);
		Recorder recorder = new Recorder(signal.length);
		server.addBouncelet(player);
		server.addBouncelet(recorder);
		server.addConnection(player.outAudio, in);
		server.addConnection(out, recorder.inAudio);
		server.commit(0);
		server.setPlayState(PlayState.PLAY, 0, null);
		assertTrue(recorder.done.await(30, TimeUnit.SECONDS));
		latency = recorder.latency;
		return recorder.data;
	}

	/** The output's strongest frequency within 50 Hz of the expected one, which beats 440 Hz tenfold. */
	private void assertTone(float[] out, double expected) {
		int from = latency + 8192;
		int to = from + 16384;
		assertEquals(expected, AudioTestUtils.dominantFrequency(out, from, to, expected - 50, expected + 50, RATE), 3.0);
		double moved = AudioTestUtils.magnitude(out, from, to, expected, RATE);
		assertTrue(moved > 0.1 && moved > 10 * AudioTestUtils.magnitude(out, from, to, 440.0, RATE));
	}

	private float[] vocoder(double ratio, PickMode mode, boolean merging, boolean fast) throws InterruptedException {
		AudioConfig.setBlockSize(PowerOf2.p1024);
		Decklight server = server();
		WaveToSpectrum analysis = new WaveToSpectrum();
		PitchShiftVocoder vocoder = (PitchShiftVocoder) server.getBounceletTypes().get("audio.effect.spectrum.pitch.pitchshift-vocoder").newInstance();
		SpectrumToWave synthesis = new SpectrumToWave();
		server.addBouncelet(analysis);
		server.addBouncelet(vocoder);
		server.addBouncelet(synthesis);
		server.addConnection(analysis.outSpectrum(), vocoder.inSpectrum);
		server.addConnection(vocoder.outSpectrum, synthesis.inSpectrum());
		server.setInput(analysis.inWindowSize(), PowerOf2.p4096);
		server.setInput(analysis.inOverlap(), PowerOf2.p4);
		server.setInput(vocoder.inPickMode, mode);
		server.setInput(vocoder.inPeakCount, 400);
		server.setInput(vocoder.inMerging, merging);
		server.setInput(vocoder.inFastApprox, fast);
		server.setInput(vocoder.inRatio, ratio);
		return render(server, TONE, analysis.inAudio(), synthesis.outAudio());
	}

	@Test
	public void vocoderMovesAToneByTheRatio() throws Exception {
		assertTone(vocoder(1.6, PickMode.LogScale, true, false), 704.0);
		assertTone(vocoder(0.625, PickMode.LogScale, true, false), 275.0);
		assertTone(vocoder(1.6, PickMode.Linear, false, true), 704.0);
	}

	@Test
	public void rollersMoveAToneByTheRatioAtSixteenFrameBlocks() throws Exception {
		AudioConfig.setBlockSize(PowerOf2.p16);
		for (double ratio : new double[] { 1.6, 0.625 }) {
			Decklight server = server();
			PitchShiftRollers rollers = (PitchShiftRollers) server.getBounceletTypes().get("audio.effect.wave.pitch.pitchshift-rollers").newInstance();
			server.addBouncelet(rollers);
			server.setInput(rollers.inRatio, ratio);
			assertTone(render(server, TONE, rollers.inAudio, rollers.outAudio), 440.0 * ratio);
		}
	}

	/** Clicks every quarter second over a steady tone. */
	private static float[] clicks() {
		float[] signal = TONE.clone();
		for (int at = RATE / 4; at < signal.length; at += RATE / 4) {
			signal[at] += 0.9f;
		}
		return signal;
	}

	/** Levels of the clicks (at 5 kHz around them) and of the tone (440 Hz between them), output over input. */
	private double[] beatBox(BeatBox.Preset preset) throws InterruptedException {
		AudioConfig.setBlockSize(PowerOf2.p512);
		Decklight server = server();
		BeatBox box = new BeatBox();
		IncarnatedBouncelet fourier = new IncarnatedBouncelet(box, PowerOf2.p2048);
		server.addBouncelet(fourier);
		server.setInput(box.inPreset, preset);
		float[] in = clicks();
		float[] out = render(server, in, fourier.getInAudio(0), fourier.getOutAudio(0));
		double[] inLevels = new double[2];
		double[] outLevels = new double[2];
		for (int at = RATE; at + RATE / 4 < in.length - latency; at += RATE / 4) {
			inLevels[0] += AudioTestUtils.magnitude(in, at - 512, at + 512, 5000, RATE);
			outLevels[0] += AudioTestUtils.magnitude(out, at + latency - 512, at + latency + 512, 5000, RATE);
			inLevels[1] += AudioTestUtils.magnitude(in, at + 3000, at + 8000, 440, RATE);
			outLevels[1] += AudioTestUtils.magnitude(out, at + latency + 3000, at + latency + 8000, 440, RATE);
		}
		return new double[] { outLevels[0] / inLevels[0], outLevels[1] / inLevels[1] };
	}

	@Test
	public void beatBoxPresetsFilterExtractAndBoostClicks() throws Exception {
		double[] filtered = beatBox(BeatBox.Preset.BeatFilter);
		double[] extracted = beatBox(BeatBox.Preset.BeatExtract);
		double[] boosted = beatBox(BeatBox.Preset.BeatSoftEnhance);
		assertEquals(0.1, filtered[0], 0.02);
		assertEquals(1.0, filtered[1], 0.02);
		assertEquals(1.0, extracted[0], 0.05);
		assertEquals(0.0, extracted[1], 0.02);
		assertEquals(2.0, boosted[0], 0.1);
		assertEquals(1.0, boosted[1], 0.02);
	}

	private float[] screw(double dry, double wet) throws InterruptedException {
		AudioConfig.setBlockSize(PowerOf2.p256);
		Decklight server = server();
		PitchScrew screw = new PitchScrew();
		IncarnatedBouncelet fourier = new IncarnatedBouncelet(screw, PowerOf2.p1024);
		server.addBouncelet(fourier);
		server.setInput(screw.inDryLevel, dry);
		server.setInput(screw.inWetLevel, wet);
		return render(server, TONE, fourier.getInAudio(0), fourier.getOutAudio(0));
	}

	@Test
	public void pitchScrewGivesTheInputBackDryAndScrewsItWet() throws Exception {
		float[] dry = screw(1.0, 0.0);
		for (int i = latency; i < TONE.length; i++) {
			assertEquals(TONE[i - latency], dry[i], 1e-3);
		}
		// 440 Hz, an octave above the pivot, comes out four fifths of an octave above it
		assertTone(screw(0.0, 1.2), 220.0 * Math.pow(2.0, 0.8));
	}
}
