package org.welrano.pitchbox.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSlider;

import org.junit.After;
import org.junit.Test;
import org.welrano.AudioTestUtils;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.pitchbox.EffectRun;
import org.welrano.pitchbox.Settings;
import org.welrano.pitchbox.effects.SoundEffect.SourceMode;

/**
 * The pitch, beat and spectral effects, each played through the sound-card stand-in as
 * EffectChooserPanel builds it, their controls moved as a user moves them. A control's change
 * reaches the play file about a second later, through the stand-in's buffers.
 */
public class SpectralEffectsTest {

	private static final int RATE = 44100;
	private static final int SETTLE = 52920;

	private EffectRun run;

	@After
	public void stop() {
		run.stop();
	}

	/** Forgets what was played: a new device fills the play file anew. */
	private static void empty() throws IOException {
		new FileOutputStream(EffectRun.PLAY).close();
	}

	private void play(SoundEffect effect, float[] input) throws Exception {
		empty();
		run = new EffectRun(effect, input);
	}

	/** Chooses the combo's item, which rebuilds the engine. */
	private static void choose(JComboBox<?> combo, int index) throws IOException {
		combo.setSelectedIndex(index);
		empty();
	}

	/** What is played from that frame on (counted from the sound's start), once played. */
	private float[] played(int from, double seconds) throws Exception {
		int to = from + (int) (seconds * RATE);
		float[] out = run.played(0);
		for (int i = 0; i < 100 && out.length < to; i++) {
			out = run.played(0.05);
		}
		return Arrays.copyOfRange(out, from, to);
	}

	/** What is played from 0.1 s after the sound starts. */
	private float[] start(double seconds) throws Exception {
		return played(4410, seconds);
	}

	/** What is played once a control's change has come through. */
	private float[] later(double seconds) throws Exception {
		return played(run.played(0).length + SETTLE, seconds);
	}

	private static float[] tone(double seconds) {
		return AudioTestUtils.tones(RATE, seconds, 0.3, 440)[0];
	}

	/** A voice-like buzz: 150 Hz (a period of 294 frames) and 19 harmonics at 0.3 / h. */
	private static float[] voice() {
		float[] x = new float[RATE * 3 / 2];
		for (int h = 1; h <= 20; h++) {
			float[] partial = AudioTestUtils.tones(RATE, 1.5, 0.3 / h, 150 * h)[0];
			for (int i = 0; i < x.length; i++) {
				x[i] += partial[i];
			}
		}
		return x;
	}

	private static double at(float[] x, double frequency) {
		return AudioTestUtils.magnitude(x, 0, x.length, frequency, RATE);
	}

	/** Phase of the frequency in x (a whole number of its periods long). */
	private static double phase(float[] x, double frequency) {
		double re = 0, im = 0;
		for (int i = 0; i < x.length; i++) {
			re += x[i] * Math.cos(2 * Math.PI * frequency * i / RATE);
			im -= x[i] * Math.sin(2 * Math.PI * frequency * i / RATE);
		}
		return Math.atan2(im, re);
	}

	/** The strongest frequency within 60 Hz of the expected one is it, above 0.2, and 440 Hz is gone. */
	private static void assertTone(float[] out, double expected) {
		assertEquals(expected, AudioTestUtils.dominantFrequency(out, 0, out.length, expected - 60, expected + 60, RATE), 3);
		assertTrue(at(out, expected) > 0.2 && at(out, 440) < 0.01);
	}

	/** The lag at which out is the input (to 1e-4), -1 if none. */
	private static int lag(float[] out, float[] in) {
		for (int d = 0; d + out.length <= in.length; d++) {
			int i = 0;
			while (i < out.length && Math.abs(out[i] - in[d + i]) < 1e-4) {
				i++;
			}
			if (i == out.length) {
				return d;
			}
		}
		return -1;
	}

	/** Normalized autocorrelation at that lag. */
	private static double correlation(float[] x, int lag) {
		double product = 0, energy = 0;
		for (int i = 0; i < x.length - lag; i++) {
			product += x[i] * x[i + lag];
			energy += x[i] * x[i];
		}
		return product / energy;
	}

	@Test
	public void pitchShiftMovesAToneByTheRatioInEveryModeAndItsModeFollowsTheSource() throws Exception {
		play(new PitchShift(), tone(3));
		JSlider ratio = run.control(JSlider.class, 0);
		assertTone(start(0.2), 704);
		ratio.setValue(0);
		assertTone(later(0.2), 275);
		// each mode built anew at the ratio the slider gives, from one end to the other
		for (int mode = 1; mode < 5; mode++) {
			choose(run.control(JComboBox.class, 0), mode);
			ratio.setValue(ratio.getMaximum() - ratio.getValue());
			assertTone(start(0.2), mode % 2 == 1 ? 704 : 275);
		}
		SourceMode[] sources = { SourceMode.AUDIO_IN, SourceMode.MIXED, SourceMode.FILE };
		for (int i = 0; i < 3; i++) {
			PitchShift effect = new PitchShift();
			effect.initMode(sources[i]);
			JPanel panel = new JPanel();
			effect.initGui(run.engine, panel);
			assertEquals(i == 2 ? 3 : i, ((JComboBox<?>) panel.getComponent(3)).getSelectedIndex());
		}
	}

	/** Levels of the clicks (5 kHz) and of the tone (440 Hz), over two click periods. */
	private static double[] beats(float[] x) {
		return new double[] { at(x, 5000), at(x, 440) };
	}

	@Test
	public void beatFilterLowersExtractsAndBoostsClicksOverATone() throws Exception {
		float[] in = tone(5);
		for (int i = 0; i < in.length; i += 8820) {
			in[i] += 0.3f;
		}
		play(new BeatFilter(), in);
		double[] dry = beats(Arrays.copyOf(in, 17640));
		double[][] levels = new double[3][];
		levels[0] = beats(start(0.4));
		for (int p = 1; p < 3; p++) {
			run.control(JComboBox.class, 0).setSelectedIndex(p);
			levels[p] = beats(later(0.4));
		}
		double[][] expected = { { 0.1, 1 }, { 1, 0 }, { 2, 1 } };
		for (int p = 0; p < 3; p++) {
			for (int k = 0; k < 2; k++) {
				assertEquals(expected[p][k], levels[p][k] / dry[k], 0.05);
			}
		}
	}

	@Test
	public void pitchScrewScrewsAtFullStrengthInEveryModeAndGivesTheInputBackAtZero() throws Exception {
		float[] in = tone(5);
		play(new PitchScrew(), in);
		for (int mode = 0; mode < 3; mode++) {
			if (mode > 0) {
				choose(run.control(JComboBox.class, 0), mode);
			}
			// 440 Hz, an octave above the pivot (220 Hz), comes out four fifths of an octave above it
			assertTone(start(0.2), 220 * Math.pow(2, 0.8));
			assertEquals(256 << mode, AudioConfig.blockSize());
			assertEquals(PowerOf2.fromInt(1024 << mode), run.effect.wave2spectrum.inWindowSize().read());
		}
		// at the Settings' default block (1024, not exact) Voice mode keeps its own overlap: no sidebands
		Settings.instance().setMinBlockSize(PowerOf2.p1024);
		choose(run.control(JComboBox.class, 0), 0);
		float[] out = start(0.2);
		double screwed = 220 * Math.pow(2, 0.8);
		assertEquals(1024, AudioConfig.blockSize());
		assertTone(out, screwed);
		for (double f = 100; f < 1500; f += 5) {
			assertTrue(f + " Hz", Math.abs(f - screwed) < 15 || at(out, f) < at(out, screwed) * 0.0316);
		}
		run.control(JSlider.class, 0).setValue(0);
		assertTrue(lag(later(0.1), in) >= 0);
	}

	@Test
	public void octaverMixesTheToneAnOctaveUpInEveryMode() throws Exception {
		play(new OctaveShifter(), tone(2.5));
		float[] out = null;
		for (int mode = 0; mode < 3; mode++) {
			if (mode > 0) {
				choose(run.control(JComboBox.class, 0), mode);
			}
			out = start(0.2);
			assertTrue(at(out, 880) > 0.2 && at(out, 440) < 0.01);
		}
		double wet = at(out, 880);
		run.control(JSlider.class, 0).setValue(500);
		out = later(0.2);
		assertEquals(0.3 * Math.sqrt(0.5), at(out, 440), 0.005);
		assertEquals(wet * Math.sqrt(0.5), at(out, 880), 0.005);
		// the octave comes in inverted: its phase is twice the tone's plus pi
		assertEquals(Math.PI, Math.abs(Math.IEEEremainder(phase(out, 880) - 2 * phase(out, 440), 2 * Math.PI)), 0.05);
	}

	@Test
	public void whisperizeTakesTheVoicesPeriodAndKeepsItsLevel() throws Exception {
		float[] in = voice();
		play(new Whisperize(), in);
		float[] out = start(0.5);
		// no period left: neither the voice's nor the hop's (128 frames), as a robot would have
		assertTrue(Math.abs(correlation(out, 294)) < 0.2 && correlation(out, 128) < 0.5);
		assertEquals(1, AudioTestUtils.rms(out, 0, out.length) / AudioTestUtils.rms(in, 0, out.length), 0.2);
	}

	@Test
	public void robotizeRepeatsOnceAHopWhateverTheVoicesPitch() throws Exception {
		play(new Robotize(), voice());
		float[] out = start(0.5);
		// a hop of 256 frames: a robot at 172 Hz, whatever the voice's pitch (150 Hz)
		assertTrue(correlation(out, 256) > 0.99);
		assertEquals(172, AudioTestUtils.dominantFrequency(out, 0, out.length, 100, 400, RATE), 1);
	}

	@Test
	public void stnEqualizerSlidersEachScaleTheirOwnPart() throws Exception {
		int length = 7 * RATE;
		float[][] parts = { AudioTestUtils.tones(RATE, 7, 0.1, 1000)[0], new float[length], new float[length] };
		Random random = new Random(5);
		float[] in = new float[length];
		for (int i = 0; i < length; i++) {
			parts[1][i] = i % 8192 == 1234 ? 0.9f : 0f;
			parts[2][i] = (float) (0.002 * random.nextGaussian());
			in[i] = parts[0][i] + parts[1][i] + parts[2][i];
		}
		play(new StnEqualizer(), in);
		int d = lag(start(0.1), in) - 4410;
		assertTrue("input back", d > -4410);
		for (int part = 0; part < 3; part++) {
			JSlider slider = run.control(JSlider.class, part);
			int initial = slider.getValue();
			// the input's frame that the output measured begins with
			int from = run.played(0).length + SETTLE + d;
			slider.setValue(0);
			float[] out = played(from - d, 0.4);
			double error = 0, energy = 0;
			for (int i = 0; i < out.length; i++) {
				int fromClick = (from + i - 1234) % 8192;
				if (part < 2 || fromClick > 2600 && fromClick < 5600) {
					error += Math.pow(in[from + i] - out[i] - parts[part][from + i], 2);
					energy += Math.pow(parts[part][from + i], 2);
				}
			}
			assertTrue("part " + part + " taken away", error / energy < 0.05);
			slider.setValue(initial);
		}
	}
}
