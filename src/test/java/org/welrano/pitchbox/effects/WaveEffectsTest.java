package org.welrano.pitchbox.effects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import javax.swing.JComboBox;
import javax.swing.JSlider;

import org.junit.After;
import org.junit.Test;
import org.welrano.AudioTestUtils;
import org.welrano.pitchbox.EffectRun;

/**
 * The wave effects, each built as EffectChooserPanel builds it and playing a signal made here
 * through the sound-card stand-in.
 */
public class WaveEffectsTest {

	private static final int RATE = 44100;
	/** Bands of GraphicEq's test tones: from, to, step [Hz]; well away from its cuts but for the middle. */
	private static final double[][] EQ_BANDS = { { 60, 200, 20 }, { 700, 800, 20 }, { 3000, 10000, 500 } };

	private EffectRun run;

	@After
	public void stop() {
		if (run != null) {
			run.stop();
		}
	}

	private static int s(double seconds) {
		return (int) (seconds * RATE);
	}

	private static float[] tone(double seconds, double amplitude, double frequency) {
		return AudioTestUtils.tones(RATE, seconds, amplitude, frequency)[0];
	}

	private static float[] part(float[] x, double from, double to) {
		return Arrays.copyOfRange(x, s(from), s(to));
	}

	private static double mag(float[] x, double frequency) {
		return AudioTestUtils.magnitude(x, 0, x.length, frequency, RATE);
	}

	private static double rms(float[] x) {
		return AudioTestUtils.rms(x, 0, x.length);
	}

	/** Lowest and highest dominant frequency of 0.05 s stretches every 0.025 s, and their mean. */
	private static double[] track(float[] x, int stretches, double low, double high) {
		double[] result = { high, low, 0 };
		for (int k = 0; k < stretches; k++) {
			double f = AudioTestUtils.dominantFrequency(x, k * 1102, k * 1102 + 2205, low, high, RATE);
			result[0] = Math.min(result[0], f);
			result[1] = Math.max(result[1], f);
			result[2] += f / stretches;
		}
		return result;
	}

	/**
	 * The last 0.3 s played, 1.2 s after a control changed: a change reaches the play file about
	 * 0.75 s late, through the stand-in's pipe.
	 */
	private float[] after(int slider, int value) throws Exception {
		run.control(JSlider.class, slider).setValue(value);
		float[] out = run.played(1.2);
		return Arrays.copyOfRange(out, out.length - s(0.3), out.length);
	}

	@Test
	public void zombifyGivesSumAndDifferenceOfTheShift() throws Exception {
		run = new EffectRun(new Zombify(), tone(3, 0.5, 440));
		float[][] outs = { part(run.played(0.5), 0, 0.3), after(0, 1000) };
		double[] shifts = { 40, 700 };
		for (int k = 0; k < 2; k++) {
			assertEquals(0.25, mag(outs[k], 440 - shifts[k]), 0.01);
			assertEquals(0.25, mag(outs[k], 440 + shifts[k]), 0.01);
			assertEquals(0, mag(outs[k], 440), 0.01);
		}
	}

	@Test
	public void detuneShiftsTheToneBySliderStart() throws Exception {
		run = new EffectRun(new Detune(), tone(1.5, 0.5, 440));
		float[] out = part(run.played(1), 0.1, 0.5);
		assertEquals(300, AudioTestUtils.dominantFrequency(out, 0, out.length, 100, 700, RATE), 1);
		assertEquals(0.5, mag(out, 300), 0.01);
		assertEquals(0, mag(out, 440) + mag(out, 580), 0.005);
	}

	/** The level in dB of each band's tones in x over their level in the input. */
	private static double[] levels(float[] x) {
		double[] db = new double[3];
		for (int band = 0; band < 3; band++) {
			double sum = 0, n = 0;
			for (double f = EQ_BANDS[band][0]; f <= EQ_BANDS[band][1]; f += EQ_BANDS[band][2], n++) {
				sum += Math.pow(mag(x, f) / 0.04, 2);
			}
			db[band] = 10 * Math.log10(sum / n);
		}
		return db;
	}

	/**
	 * Noise made of tones of 0.04 at random phases, so that band levels measure exactly. The
	 * 700/800 Hz cuts leave the middle band alone only -10 dB at its best, so cutting it from
	 * flat lowers its tones by about 3 dB.
	 */
	@Test
	public void graphicEqSlidersChangeOnlyTheirBand() throws Exception {
		float[] noise = new float[s(5)];
		Random random = new Random(1);
		for (double[] band : EQ_BANDS) {
			for (double f = band[0]; f <= band[1]; f += band[2]) {
				double phase = 2 * Math.PI * random.nextDouble();
				for (int i = 0; i < noise.length; i++) {
					noise[i] += 0.04 * Math.sin(2 * Math.PI * f * i / RATE + phase);
				}
			}
		}
		run = new EffectRun(new GraphicEq(), noise);
		double[] start = levels(part(run.played(0.6), 0.05, 0.35));
		double[] bass = levels(after(0, 1000));
		double[] flat = levels(after(2, 1000));
		double[] noMiddle = levels(after(1, 0));
		assertTrue("bass up", bass[0] > start[0] + 30);
		assertTrue("treble still cut", bass[2] < -40);
		assertTrue("treble up", flat[2] > bass[2] + 30);
		assertEquals("bass kept", bass[0], flat[0], 0.5);
		assertArrayEquals("flat: the bands add up", new double[3], flat, 0.5);
		assertTrue("middle down", noMiddle[1] < flat[1] - 2);
		assertEquals(flat[0], noMiddle[0], 0.5);
		assertEquals(flat[2], noMiddle[2], 0.5);
	}

	/** Magnitude of the DFT of the 4096 frames from that one at the frequency. */
	private static double dft(float[] x, int from, double frequency) {
		double re = 0, im = 0;
		for (int i = 0; i < 4096; i++) {
			re += x[from + i] * Math.cos(2 * Math.PI * frequency * i / RATE);
			im -= x[from + i] * Math.sin(2 * Math.PI * frequency * i / RATE);
		}
		return Math.hypot(re, im);
	}

	/**
	 * A click every 8192 frames: its response is the click, an echo at the delay d, then
	 * repeats each the feedback times the one before. Positive feedback puts the comb's notches
	 * at odd multiples of 1/2d and its peaks at multiples of 1/d, negative the other way round.
	 */
	@Test
	public void flangerPresetsGiveDistinctCombs() throws Exception {
		float[] clicks = new float[s(5)];
		for (int i = 0; i < clicks.length; i += 8192) {
			clicks[i] = 1;
		}
		run = new EffectRun(new Flanger(), clicks);
		double[] feedback = new double[3];
		for (int preset : new int[] { 2, 0, 1 }) {
			run.control(JComboBox.class, 0).setSelectedIndex(preset);
			float[] out = run.played(preset == 2 ? 0.5 : 1.2);
			int click = (out.length - 4200) / 8192 * 8192, d = 1;
			for (int i = 1; i < 400; i++) {
				d = Math.abs(out[click + i]) > Math.abs(out[click + d]) ? i : d;
			}
			double first = 0, second = 0;
			for (int i = -2; i <= 2; i++) {
				first += i * i < 2 ? out[click + d + i] : 0;
				second += out[click + 2 * d + i];
			}
			feedback[preset] = second / first;
			double comb = 20 * Math.log10(dft(out, click, RATE / d) / dft(out, click, RATE / 2.0 / d));
			assertTrue("preset " + preset + ": " + comb + " dB", comb * Math.signum(feedback[preset]) > 10);
		}
		for (int a = 0; a < 3; a++) {
			assertTrue(Math.abs(feedback[a] - feedback[(a + 1) % 3]) > 0.2);
		}
	}

	/** Per mode: lowest and highest sample, magnitudes at 440 and 880 Hz of a 440 Hz tone of 1. */
	@Test
	public void distortTypesRebuildWithTheirShapes() throws Exception {
		run = new EffectRun(new Distort(), tone(1.5, 1, 440));
		double[][] expected = { { 0, 1, 0.5, 0.212 }, { 0, 1, 0, 0.424 }, { -0.631, 0.631, 0.710, 0 } };
		for (int mode = 0; mode < 3; mode++) {
			run.control(JComboBox.class, 0).setSelectedIndex(mode);
			float[] out = part(run.played(0.6), 0, 0.4);
			float min = 1, max = -1;
			for (float x : out) {
				min = Math.min(min, x);
				max = Math.max(max, x);
			}
			assertArrayEquals(expected[mode], new double[] { min, max, mag(out, 440), mag(out, 880) }, 0.01);
		}
	}

	@Test
	public void echoRepeatsAtTheDelayFadingByTheFeedback() throws Exception {
		float[] click = new float[s(1.5)];
		click[s(0.3)] = 1;
		run = new EffectRun(new Echo(), click);
		run.control(JSlider.class, 0).setValue(0);
		run.control(JSlider.class, 1).setValue(1000);
		float[] out = run.played(1.2);
		for (int i = 0; i < s(0.5); i++) {
			assertEquals(i % 2205 == 0 ? Math.pow(0.9, i / 2205) : 0, out[i], 1e-3);
		}
	}

	@Test
	public void thorIsLowerWithAnEchoTail() throws Exception {
		run = new EffectRun(new Thor(), Arrays.copyOf(tone(1, 0.3, 200), s(2)));
		float[] out = run.played(1.6), steady = part(out, 0.3, 0.9), tail = part(out, 1.1, 1.2);
		assertEquals(140, AudioTestUtils.dominantFrequency(steady, 0, steady.length, 50, 400, RATE), 1);
		assertEquals(140, AudioTestUtils.dominantFrequency(tail, 0, tail.length, 50, 400, RATE), 5);
		double level = rms(tail) / rms(steady);
		assertTrue("tail " + level, level > 0.05 && level < 0.5);
	}

	@Test
	public void miserablizeWhinesAndWavers() throws Exception {
		run = new EffectRun(new Miserablize(), tone(2, 0.8, 200));
		double[] pitch = track(run.played(1.4), 40, 200, 300);
		assertEquals(250, pitch[2], 3);
		assertTrue(pitch[1] - pitch[0] > 10 && pitch[1] - pitch[0] < 25);
	}

	@Test
	public void ghostDanceDriftsWithAnEchoTail() throws Exception {
		run = new EffectRun(new GhostDance(), Arrays.copyOf(tone(1, 0.3, 200), s(2)));
		float[] out = run.played(1.6);
		double early = track(out, 4, 150, 300)[2], late = track(part(out, 0.7, 0.9), 6, 150, 300)[2];
		assertTrue(early + " " + late, early < 206 && late > early + 5 && late < 220);
		assertTrue(rms(part(out, 1.12, 1.3)) > 0.1 * rms(part(out, 0, 1)));
	}

	private static double energy(float[] x, double low, double high) {
		double sum = 0;
		for (double f = low; f <= high; f += 2) {
			sum += Math.pow(mag(x, f), 2);
		}
		return sum;
	}

	@Test
	public void waterIsMuffledAndBubbles() throws Exception {
		float[] in = tone(1.5, 0.3, 1000), high = tone(1.5, 0.3, 4000);
		for (int i = 0; i < in.length; i++) {
			in[i] += high[i];
		}
		run = new EffectRun(new Water(), in);
		float[] out = part(run.played(1.2), 0, 0.6);
		in = part(in, 0, 0.6);
		assertTrue(10 * Math.log10(energy(out, 3900, 4100) / energy(in, 3900, 4100)) < -30);
		assertTrue(10 * Math.log10(energy(out, 900, 1100) / energy(in, 900, 1100)) > -10);
		double[] pitch = track(out, 20, 900, 1100);
		assertTrue(pitch[0] < 970 && pitch[1] > 1030);
	}
}
