package org.welrano.pitchbox.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JComboBox;
import javax.swing.JSlider;

import org.junit.Test;
import org.welrano.AudioTestUtils;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.pitchbox.EffectRun;

/**
 * The Vocoder effect on a voice: a buzz at 120 Hz through resonators at 700 and 2200 Hz, from
 * 1.2 s on silent for 0.1 s every 0.3 s.
 */
public class VocoderTest {

	private static final int RATE = 44100;

	private static float[] voice(double seconds) {
		float[] x = new float[(int) (seconds * RATE)];
		for (int i = 0; i < x.length; i++) {
			boolean pulse = i * 120 / RATE != (i - 1) * 120 / RATE;
			x[i] = pulse && (i < 1.2 * RATE || (i / (double) RATE - 1.2) % 0.3 >= 0.1) ? 0.003f : 0f;
		}
		for (double f : new double[] { 700, 2200 }) {
			double r = Math.exp(-Math.PI * f / 15 / RATE), y1 = 0, y2 = 0;
			for (int i = 0; i < x.length; i++) {
				double y = x[i] + 2 * r * Math.cos(2 * Math.PI * f / RATE) * y1 - r * r * y2;
				y2 = y1;
				x[i] = (float) (y1 = y);
			}
		}
		return x;
	}

	/** Waits until the engine, ahead of what is played, comes out of the input's next silence. */
	private static void afterSilence(EffectRun run) throws InterruptedException {
		for (int edge = 0; edge < 3; edge++) {
			while (run.engine.getRecordLevel() > -60 == (edge == 1)) {
				Thread.sleep(1);
			}
		}
	}

	private static double magnitude(float[] x, double from, double to, double f) {
		return AudioTestUtils.magnitude(x, (int) (from * RATE), (int) (to * RATE), f, RATE);
	}

	/** The magnitudes at the first 12 harmonics of f over those halfway between, from..to s. */
	private static double harmonicity(float[] x, double from, double to, double f) {
		double on = 0, between = 0;
		for (int k = 1; k <= 12; k++) {
			on += magnitude(x, from, to, k * f);
			between += magnitude(x, from, to, (k - 0.5) * f);
		}
		return on / between;
	}

	@Test(timeout = 20000)
	public void followsTheVoiceEnvelopeWithTheCarrierPitch() throws Exception {
		EffectRun run = new EffectRun(new Vocoder(), voice(2.5));
		afterSilence(run);
		JSlider frequency = run.control(JSlider.class, 0);
		// 330 Hz on the log scale from 40 to 400, from 1.3 s of the output on
		frequency.setValue((int) Math.round(Math.log(330 / 40.0) / Math.log(10) * frequency.getMaximum()));
		float[] out = run.played(1.4);
		run.stop();
		double voiced = AudioTestUtils.rms(out, RATE / 5, RATE);
		assertTrue(voiced > 0.05);
		assertTrue(AudioTestUtils.rms(out, RATE * 124 / 100, RATE * 128 / 100) < voiced * 1e-3);
		assertTrue(harmonicity(out, 0.2, 1.1, 165) > 20);
		assertTrue(harmonicity(out, 1.6, 1.8, 330) > 20);
		assertTrue(harmonicity(out, 0.2, 1.1, 330) < 2);
	}

	/** Magnitudes every 20 Hz up to 6 kHz in 4096 frames from the time, of unit norm. */
	private static double[] spectrum(float[] x, double time) {
		double[] result = new double[300];
		double norm = 0;
		for (int k = 0; k < result.length; k++) {
			result[k] = magnitude(x, time, time + 4096.0 / RATE, 20 * (k + 1));
			norm += result[k] * result[k];
		}
		for (int k = 0; k < result.length; k++) {
			result[k] /= Math.sqrt(norm);
		}
		return result;
	}

	@Test(timeout = 30000)
	public void eachToneAndModeGivesItsOwnSound() throws Exception {
		EffectRun run = new EffectRun(new Vocoder(), voice(4.5));
		JComboBox<?> tone = run.control(JComboBox.class, 0);
		// item i from 1 + 0.3 i s of the output on, the start of a burst of the voice
		for (int index = 1; index < 11; index++) {
			afterSilence(run);
			tone.setSelectedIndex(index);
		}
		float[] out = run.played(1.1);
		double[][] spectra = new double[11][];
		for (int a = 0; a < 11; a++) {
			spectra[a] = spectrum(out, a == 0 ? 0.5 : 1.08 + 0.3 * a);
			for (int b = 0; b < a; b++) {
				double distance = 0;
				for (int k = 0; k < 300; k++) {
					distance += (spectra[a][k] - spectra[b][k]) * (spectra[a][k] - spectra[b][k]);
				}
				assertTrue(a + " " + b, distance > 0.15 * 0.15);
			}
		}
		JComboBox<?> mode = run.control(JComboBox.class, 1);
		for (int m : new int[] { 1, 2, 0 }) {
			mode.setSelectedIndex(m);
			out = run.played(0.3);
			assertEquals(64 << m, AudioConfig.blockSize());
			assertTrue(AudioTestUtils.rms(out, 0, out.length) > 0.05);
		}
		run.stop();
	}

	/** The magnitudes of the harmonics of 165 Hz from..to in the output. */
	private static double harmonics(float[] x, int from, int to) {
		double sum = 0;
		for (int h = from; h <= to; h++) {
			sum += magnitude(x, 0.2, 0.7, 165 * h);
		}
		return sum;
	}

	@Test
	public void showsTheFormantsOfTheVoice() throws Exception {
		EffectRun run = new EffectRun(new Vocoder(), voice(1.5));
		float[] out = run.played(1.0);
		run.stop();
		// harmonics 3 to 5 around 700 Hz, 12 to 14 around 2200 Hz, 8 to 10 between, 17 to 19 above
		double between = harmonics(out, 8, 10);
		assertTrue(harmonics(out, 3, 5) > 5 * between);
		assertTrue(harmonics(out, 12, 14) > 2 * between);
		assertTrue(harmonics(out, 12, 14) > 5 * harmonics(out, 17, 19));
	}
}
