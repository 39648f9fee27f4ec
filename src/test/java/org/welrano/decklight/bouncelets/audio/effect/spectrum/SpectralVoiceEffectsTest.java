package org.welrano.decklight.bouncelets.audio.effect.spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.AfterClass;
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
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.StnFilter;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PhaseEraser;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;

/**
 * The phase eraser and the sines/transients/noise filter, made from the server's type list and
 * joined as PitchBox joins a spectral effect: analysis, effect, synthesis, cycled block by block.
 */
public class SpectralVoiceEffectsTest {

	private static final int RATE = 44100;
	private static final Decklight server = new Decklight();

	@After
	public void restore() {
		AudioConfig.setBlockSize(PowerOf2.p512);
	}

	@AfterClass
	public static void dispose() {
		server.dispose();
	}

	private static Bouncelet make(String type) {
		return (Bouncelet) server.getBounceletTypes().get("audio.effect.spectrum." + type).newInstance();
	}

	/** The output, moved back by its latency so that index i lines up with the input's. */
	private static float[] run(Bouncelet effect, InSpectrum in, OutSpectrum out, float[] signal, PowerOf2 window) {
		int n = AudioConfig.blockSize();
		WaveToSpectrum analysis = new WaveToSpectrum();
		SpectrumToWave synthesis = new SpectrumToWave();
		in.connect(analysis.outSpectrum());
		synthesis.inSpectrum().connect(out);
		analysis.inWindowSize().write(window);
		analysis.inOverlap().write(PowerOf2.p4);
		float[] output = new float[signal.length];
		int latency = 0;
		for (int start = 0; start + n <= signal.length; start += n) {
			WaveData wave = new WaveData(1, n, WindowInfo.noWindow(n));
			System.arraycopy(signal, start, wave.data[0], 0, n);
			analysis.inAudio().write(wave);
			((Bouncelet) analysis.getParts()[0]).cycle();
			effect.cycle();
			((Bouncelet) synthesis.getParts()[0]).cycle();
			WaveData result = synthesis.outAudio().get();
			System.arraycopy(result.data[0], 0, output, start, n);
			latency = result.latency;
		}
		float[] aligned = new float[signal.length / n * n - latency];
		System.arraycopy(output, latency, aligned, 0, aligned.length);
		return aligned;
	}

	/** A voice-like tone: a 150 Hz fundamental and its harmonics falling off. */
	private static float[] voice(int length) {
		float[] x = new float[length];
		for (int h = 1; h <= 20; h++) {
			float[] partial = AudioTestUtils.tones(RATE, (double) length / RATE, 0.3 / h, 150.0 * h)[0];
			for (int i = 0; i < length; i++) {
				x[i] += partial[i];
			}
		}
		return x;
	}

	/** Normalized autocorrelation of x at that lag, from frame 4096 on. */
	private static double correlation(float[] x, int lag) {
		double product = 0, energy = 0;
		for (int i = 4096; i < x.length - lag; i++) {
			product += x[i] * x[i + lag];
			energy += x[i] * x[i];
		}
		return product / energy;
	}

	@Test
	public void zeroPhasesRepeatEveryHopAndRandomPhasesTakeThePitch() {
		float[] voice = voice(RATE);
		AudioConfig.setBlockSize(PowerOf2.p256);
		PhaseEraser robot = (PhaseEraser) make("pitch.phase-eraser");
		robot.inMode.write(PhaseEraser.Mode.ZERO);
		float[] out = run(robot, robot.inSpectrum, robot.outSpectrum, voice, PowerOf2.p1024);
		// a hop of 256 frames: a robot at 172 Hz, whatever the voice's pitch (a period of 294 frames)
		assertTrue(correlation(out, 256) > 0.99);
		assertEquals(172, AudioTestUtils.dominantFrequency(out, 4096, out.length, 100, 400, RATE), 1);

		AudioConfig.setBlockSize(PowerOf2.p128);
		PhaseEraser whisper = (PhaseEraser) make("pitch.phase-eraser");
		out = run(whisper, whisper.inSpectrum, whisper.outSpectrum, voice, PowerOf2.p512);
		assertTrue("no period left", Math.abs(correlation(out, 294)) < 0.2);
		double level = AudioTestUtils.rms(out, 4096, out.length) / AudioTestUtils.rms(voice, 4096, out.length);
		assertEquals("level kept", 1, level, 0.2);
	}

	/** The output of the filter at these levels [dB]. */
	private static float[] stn(float[] signal, double sines, double transients, double noise) {
		StnFilter filter = (StnFilter) make("filter.stn-filter");
		filter.inSines.write(sines);
		filter.inTransients.write(transients);
		filter.inNoise.write(noise);
		return run(filter, filter.inSpectrum, filter.outSpectrum, signal, PowerOf2.p2048);
	}

	/**
	 * A 1 kHz sine, clicks and weak noise: at 0 dB the input comes back; at -96 dB a level takes
	 * away its own part, the noise measured where no click's window reaches.
	 */
	@Test
	public void stnLevelsEachTakeTheirPart() {
		AudioConfig.setBlockSize(PowerOf2.p512);
		int length = 2 * RATE;
		float[][] parts = { AudioTestUtils.tones(RATE, 2, 0.1, 1000)[0], new float[length], new float[length] };
		Random random = new Random(5);
		float[] signal = new float[length];
		for (int i = 0; i < length; i++) {
			parts[1][i] = i % 8192 == 1234 ? 3f : 0f;
			parts[2][i] = (float) (0.01 * random.nextGaussian());
			signal[i] = parts[0][i] + parts[1][i] + parts[2][i];
		}
		float[] all = stn(signal, 0, 0, 0);
		for (int i = 0; i < all.length; i++) {
			assertEquals(signal[i], all[i], 1e-4);
		}
		for (int part = 0; part < 3; part++) {
			float[] out = stn(signal, part == 0 ? -96 : 0, part == 1 ? -96 : 0, part == 2 ? -96 : 0);
			double error = 0, energy = 0;
			for (int i = 8192; i < out.length; i++) {
				int fromClick = (i - 1234) % 8192;
				if (part < 2 || fromClick > 2600 && fromClick < 5600) {
					error += Math.pow(signal[i] - out[i] - parts[part][i], 2);
					energy += Math.pow(parts[part][i], 2);
				}
			}
			assertTrue("part " + part + " taken away, error " + error / energy, error / energy < 0.05);
		}
	}
}
