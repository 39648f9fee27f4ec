/*
 * Feeds a sine tone into PlayTone one block at a time, with a block size of 64 samples, and checks
 * the output against closed-form sine sums. When the key changes, the released note crossfades
 * against the new one. A frequency inside the same key bends the sounding voice. Ten key changes
 * leave MAX_VOICES voices ordered newest first, with only the first still on.
 */
package org.welrano.decklight.bouncelets.music;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.welrano.AudioTestUtils;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.music.tone.Sine;

public class PlayToneTest {

	@After
	public void restore() {
		// Puts back the 512-sample block size so later tests do not inherit the 64 set below.
		AudioConfig.setBlockSize(PowerOf2.p512);
	}

	/**
	 * Runs the given number of cycles and concatenates channel 0 of each output block. The 64
	 * matches the block size the test sets, so 100 cycles give 6400 samples.
	 */
	private static float[] render(PlayTone play, int cycles) {
		float[] result = new float[cycles * 64];
		for (int i = 0; i < cycles; i++) {
			play.cycle();
			System.arraycopy(play.outAudio.get().data[0], 0, result, i * 64, 64);
		}
		return result;
	}

	@Test
	public void mixesTheReleasedNoteIntoTheNewOneAndKeepsTheLatestNotesFirst() {
		AudioConfig.setBlockSize(PowerOf2.p64);
		Sine sine = new Sine();
		sine.cycle();
		PlayTone play = new PlayTone();
		play.inTone.connect(sine.outTone);
		play.inFrequency.write(220.0);
		render(play, 100);
		// another key: the 220 Hz note fades out over FADE while the 440 Hz one fades in, added up
		play.inFrequency.write(440.0);
		float[] fade = render(play, 6);
		for (int i = 0; i < fade.length; i++) {
			// The 220 Hz voice has already played 6400 samples, so its phase continues from there
			// while its gain falls by i/441, reaching zero after 441 samples (10 ms at 44.1 kHz).
			// The new voice starts at phase zero with the mirror gain, and both are taken at the
			// sample midpoint, n + 0.5.
			double fromRelease = (i + 0.5) / 44100;
			double expected = Math.sin(2 * Math.PI * 220 * (6400 + i + 0.5) / 44100) * (1 - i / 441.0)
					+ Math.sin(2 * Math.PI * 440 * fromRelease) * i / 441.0;
			assertEquals("sample " + i, expected, fade[i], 2e-3);
		}
		// The 384 faded samples fall short of 441, so both voices remain; two more cycles bring
		// the count to 512 and the released voice goes.
		assertEquals(2, play.voices.size());
		render(play, 2);
		assertEquals("the released note is dropped once faded", 1, play.voices.size());
		// within the key the note bends
		play.inFrequency.write(445.0);
		float[] bent = render(play, 100);
		assertEquals(1, play.voices.size());
		assertEquals(445.0, AudioTestUtils.dominantFrequency(bent, 0, bent.length, 400, 500, 44100), 1.0);
		// a key a cycle: the sounding note first, then the latest released, at most MAX_VOICES
		for (int key = 70; key < 80; key++) {
			// Keys 70 to 79 in equal temperament around 440 Hz at key 69, each a new key on its
			// own cycle.
			play.inFrequency.write(440.0 * Math.pow(2, (key - 69) / 12.0));
			render(play, 1);
		}
		assertEquals(PlayTone.MAX_VOICES, play.voices.size());
		for (int i = 0; i < PlayTone.MAX_VOICES; i++) {
			assertEquals(79 - i, play.voices.get(i).getKey());
			assertEquals(i == 0, play.voices.get(i).isOn());
		}
	}
}
