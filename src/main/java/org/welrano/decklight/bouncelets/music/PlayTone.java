package org.welrano.decklight.bouncelets.music;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bouncelets.music.ports.InTone;
import org.welrano.decklight.ports.InDouble;

/**
 * Plays a tone at a frequency, as a Note on the nearest key bent to the exact frequency by its FM
 * ratio. A frequency on another key releases the sounding note, which fades out while the new
 * one fades in; within the key the note just bends.
 */
public class PlayTone extends Bouncelet {

	/** Attack and release of the notes, in seconds. */
	static final double FADE = 0.01;
	/** Notes kept: the sounding one and the latest released ones. */
	static final int MAX_VOICES = 8;

	private static final AmCurve FADE_CURVE = new AmCurve() {
		@Override
		public double getAmplitude(double noteOff, double time) {
			if (noteOff < 0) {
				return Math.min(1.0, time / FADE);
			}
			return Math.min(1.0, noteOff / FADE) * Math.max(0.0, 1.0 - (time - noteOff) / FADE);
		}
	};

	/** A note with its own FM ratio. */
	static class Voice extends Note implements FmCurve {
		double ratio = 1.0;

		@Override
		public double getRatio(double noteOff, double time) {
			return ratio;
		}
	}

	public InTone inTone = new InTone("tone", "Tone to play");
	public InDouble inFrequency = new InDouble("frequency", "Frequency, in Hz", 220.0, 20.0, 5000.0);
	public OutAudio outAudio = new OutAudio("out", "The tone played");

	/** Kept in Note order: the sounding note first, then the most recently released. */
	final List<Voice> voices = new ArrayList<Voice>();
	private long frames;

	public PlayTone() {
		super("music.play-tone", "Plays a tone at a frequency");
	}

	@Override
	public void cycle() {
		int rate = AudioConfig.getSampleRate();
		int nbFrames = AudioConfig.blockSize();
		double now = frames / (double) rate;
		if (inFrequency.isModified()) {
			play(inFrequency.read(), now);
		}
		while (!voices.isEmpty()) {
			Voice last = voices.get(voices.size() - 1);
			if (voices.size() <= MAX_VOICES && (last.isOn() || now - last.getOffTime() < FADE)) {
				break;
			}
			voices.remove(voices.size() - 1);
		}
		outAudio.prepare(1, nbFrames, WindowInfo.noWindow(nbFrames));
		float[] out = outAudio.get().data[0];
		Arrays.fill(out, 0f);
		Tone tone = inTone.read();
		if (tone != null) {
			for (Voice voice : voices) {
				voice.mix(tone, FADE_CURVE, voice, 1.0 / rate, out);
			}
		}
		frames += nbFrames;
	}

	private void play(double frequency, double now) {
		int key = (int) Math.round(69 + 12 * Math.log(frequency / 440.0) / Math.log(2.0));
		Voice sounding = voices.isEmpty() || !voices.get(0).isOn() ? null : voices.get(0);
		if (sounding == null || sounding.getKey() != key) {
			if (sounding != null) {
				sounding.noteOff(now);
			}
			sounding = new Voice();
			sounding.noteOn(key, 100, now);
			voices.add(sounding);
			Collections.sort(voices);
		}
		// Note's own frequency for the key, by its equal temperament around A 440
		sounding.ratio = frequency / (440.0 * Math.pow(2.0, (key - 69) / 12.0));
	}
}
