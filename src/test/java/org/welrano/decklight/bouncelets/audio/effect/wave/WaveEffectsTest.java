package org.welrano.decklight.bouncelets.audio.effect.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.welrano.AudioTestUtils;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.effect.wave.amplitude.Saturate;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.DjEqualizer;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Detune;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Octaver;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.RingModulation;
import org.welrano.decklight.bouncelets.audio.effect.wave.time.Echo;
import org.welrano.decklight.bouncelets.audio.effect.wave.time.Flanger;

/**
 * Each wave effect, made from the server's type list, run block by block at PitchBox's 16
 * frames on a signal made here.
 */
public class WaveEffectsTest {

	private static final int RATE = 44100;
	private static final Decklight server = new Decklight();

	@Before
	public void smallBlocks() {
		AudioConfig.setBlockSize(PowerOf2.p16);
	}

	@After
	public void restoreBlocks() {
		AudioConfig.setBlockSize(PowerOf2.p512);
	}

	@AfterClass
	public static void dispose() {
		server.dispose();
	}

	private static WaveEffect make(String type) {
		return (WaveEffect) server.getBounceletTypes().get("audio.effect.wave." + type).newInstance();
	}

	/** The effect's output for the mono signal, fed one 16-frame block a cycle into its unconnected input. */
	private static float[] run(WaveEffect effect, float[] signal) {
		float[] result = new float[signal.length / 16 * 16];
		for (int start = 0; start < result.length; start += 16) {
			WaveData in = new WaveData(1, 16, WindowInfo.noWindow(16));
			System.arraycopy(signal, start, in.data[0], 0, 16);
			in.latency = 7;
			effect.inAudio.write(in);
			effect.cycle();
			WaveData out = effect.outAudio.get();
			assertEquals("latency passed on", 7, out.latency);
			System.arraycopy(out.data[0], 0, result, start, 16);
		}
		return result;
	}

	private static float[] tone(double frequency, double amplitude) {
		return AudioTestUtils.tones(RATE, 0.5, amplitude, frequency)[0];
	}

	@Test
	public void ringModulationGivesSumAndDifference() {
		for (double shift : new double[] { 40, 140 }) {
			RingModulation ring = (RingModulation) make("pitch.ring-modulation");
			ring.inShift.write(shift);
			float[] out = run(ring, tone(440, 0.5));
			assertEquals(0.25, AudioTestUtils.magnitude(out, 0, out.length, 440 - shift, RATE), 0.01);
			assertEquals(0.25, AudioTestUtils.magnitude(out, 0, out.length, 440 + shift, RATE), 0.01);
			assertEquals(0, AudioTestUtils.magnitude(out, 0, out.length, 440, RATE), 0.01);
		}
	}

	@Test
	public void detuneShiftsTheToneWithTheOtherSidebandSuppressed() {
		Detune detune = (Detune) make("pitch.detune");
		detune.inShift.write(-140.0);
		float[] out = run(detune, tone(440, 0.5));
		assertEquals(300, AudioTestUtils.dominantFrequency(out, 2000, out.length, 100, 1000, RATE), 1);
		assertEquals(0.5, AudioTestUtils.magnitude(out, 2000, out.length, 300, RATE), 0.02);
		assertTrue(AudioTestUtils.magnitude(out, 2000, out.length, 580, RATE) < 0.005);
		assertTrue(AudioTestUtils.magnitude(out, 2000, out.length, 440, RATE) < 0.005);
	}

	/** The equalizer's output for the noise, with GraphicEq's cuts and these gains in dB. */
	private static float[] equalize(float[] noise, double low, double mid, double high) {
		DjEqualizer eq = (DjEqualizer) make("filter.dj-equalizer");
		eq.inLowCut.write(700.0);
		eq.inHighCut.write(800.0);
		eq.inLow.write(low);
		eq.inMid.write(mid);
		eq.inHigh.write(high);
		return run(eq, noise);
	}

	/** Energy at 25 frequencies in each region: below, between and above the cuts. */
	private static double[] regions(float[] x) {
		double[][] frequencies = { { 50, 300 }, { 740, 760 }, { 3000, 10000 } };
		double[] energy = new double[3];
		for (int region = 0; region < 3; region++) {
			for (int k = 0; k < 25; k++) {
				double f = frequencies[region][0] + k * (frequencies[region][1] - frequencies[region][0]) / 24;
				energy[region] += Math.pow(AudioTestUtils.magnitude(x, 0, x.length, f, RATE), 2);
			}
		}
		return energy;
	}

	/**
	 * Cutting a band to -96 dB changes the output by that band's signal: it must be strong in
	 * the band's region and weak in the others. All three bands overlap between cuts 100 Hz
	 * apart, so the middle region is checked only for the middle band.
	 */
	@Test
	public void djEqualizerGainsChangeOnlyTheirBand() {
		float[] noise = new float[16384];
		Random random = new Random(1);
		for (int i = 0; i < noise.length; i++) {
			noise[i] = random.nextFloat() - 0.5f;
		}
		float[] flat = equalize(noise, 0, 0, 0);
		double[] flatEnergy = regions(flat);
		double[] noiseEnergy = regions(noise);
		for (int region = 0; region < 3; region++) {
			assertEquals("at 0 dB the bands add up", 0, 10 * Math.log10(flatEnergy[region] / noiseEnergy[region]), 0.5);
		}
		for (int band = 0; band < 3; band++) {
			float[] change = equalize(noise, band == 0 ? -96 : 0, band == 1 ? -96 : 0, band == 2 ? -96 : 0);
			for (int i = 0; i < change.length; i++) {
				change[i] -= flat[i];
			}
			double[] energy = regions(change);
			for (int region = 0; region < 3; region++) {
				double db = 10 * Math.log10(energy[region] / flatEnergy[region]);
				String what = "band " + band + " changes region " + region + " by " + db + " dB";
				if (region == band) {
					assertTrue(what, db > -12);
				} else if (region != 1) {
					assertTrue(what, db < -25);
				}
			}
		}
	}

	@Test
	public void flangerPresetsGiveDistinctCombs() {
		Flanger flanger = (Flanger) make("time.flanger");
		float[][] responses = new float[Flanger.Preset.values().length][];
		for (Flanger.Preset preset : Flanger.Preset.values()) {
			flanger.inPreset.write(preset);
			float[] click = new float[RATE / 2];
			click[RATE / 4] = 1;
			float[] out = run(flanger, click);
			assertEquals("dry half", 0.5, out[RATE / 4], 1e-6);
			float[] response = Arrays.copyOfRange(out, RATE / 4 + 1, RATE / 4 + 1024);
			// the delayed copy: half the click, spread over two frames 0.3 to 8 ms later
			int echo = 0;
			for (int i = 0; i < response.length; i++) {
				echo = Math.abs(response[i]) > Math.abs(response[echo]) ? i : echo;
			}
			assertTrue(preset + " echo at " + echo, echo >= 12 && echo < 353);
			float echoSum = response[echo] + response[echo - 1] + response[echo + 1];
			assertEquals(preset.toString(), 0.5, echoSum, 0.01);
			responses[preset.ordinal()] = response;
		}
		for (int a = 0; a < responses.length; a++) {
			for (int b = 0; b < a; b++) {
				double difference = 0;
				for (int i = 0; i < responses[a].length; i++) {
					difference += Math.abs(responses[a][i] - responses[b][i]);
				}
				assertTrue("presets " + a + " and " + b + " differ", difference > 0.3);
			}
		}
	}

	@Test
	public void octaverRectifiesHalfAndFullWave() {
		float[] tone = tone(440, 0.5);
		for (double strength : new double[] { 0.5, 1.0 }) {
			Octaver octaver = (Octaver) make("pitch.octaver");
			octaver.inStrength.write(strength);
			float[] out = run(octaver, tone);
			for (int i = 0; i < out.length; i++) {
				float expected = tone[i] > 0 ? tone[i] : strength == 1.0 ? -tone[i] : 0;
				assertEquals(expected, out[i], 1e-6);
			}
		}
	}

	@Test
	public void saturateLimitsPeaksSoftly() {
		Saturate saturate = (Saturate) make("amplitude.saturate");
		float[] loud = run(saturate, tone(440, 2.0));
		float[] quiet = run(saturate, tone(440, 0.05));
		float loudPeak = 0, quietPeak = 0;
		for (int i = 0; i < loud.length; i++) {
			loudPeak = Math.max(loudPeak, Math.abs(loud[i]));
			quietPeak = Math.max(quietPeak, Math.abs(quiet[i]));
		}
		assertEquals("peaks limited", 1.0, loudPeak, 1e-6);
		assertEquals("small signals nearly linear, 3.5 dB up", 0.075, quietPeak, 0.001);
	}

	@Test
	public void echoRepeatsAClickFadingOut() {
		Echo echo = (Echo) make("time.echo");
		echo.inDelay.write(0.01);
		echo.inFeedback.write(0.5);
		float[] click = new float[RATE / 4];
		click[1000] = 1;
		float[] out = run(echo, click);
		double rest = 0;
		for (int i = 0; i < out.length; i++) {
			int repeat = (i - 1000) / 441;
			if (i >= 1000 && (i - 1000) % 441 == 0) {
				assertEquals("repeat " + repeat, Math.pow(0.5, repeat), out[i], 1e-6);
			} else {
				rest += Math.abs(out[i]);
			}
		}
		assertEquals(0, rest, 1e-6);
	}
}
