package org.welrano.decklight.bouncelets.audio.effect.spectrum.time;

import java.util.Arrays;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrumPreset;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.PortValueSetter;
import org.welrano.decklight.bouncelets.audio.ports.Presetter;
import org.welrano.decklight.ports.InDouble;

/**
 * Separates the beats (transients) of a spectrum from its steady part and mixes them at their own
 * levels. A steady sound lasts in time, a beat spreads in frequency: for each bin, the steady
 * estimate is its magnitude's median over the last {@link #HISTORY} frames, the beat estimate
 * the median of the magnitudes within {@link #REACH} bins of it in the frame. The beats get the
 * share beat² / (beat² + steady²) of the bin, the steady part the rest. The medians are sized
 * for windows of 2048 frames at overlap 4, which the presets ask for.
 */
public class BeatBox extends Bouncelet {

	/** What is done with the beats. */
	public enum Preset implements Presetter<BeatBox> {
		/** Beats lowered by 20 dB. */
		BeatFilter(0.1, 1.0),
		/** Beats alone. */
		BeatExtract(1.0, 0.0),
		/** Beats raised by 6 dB. */
		BeatSoftEnhance(2.0, 1.0);

		private final double beatLevel;
		private final double steadyLevel;

		private Preset(double beatLevel, double steadyLevel) {
			this.beatLevel = beatLevel;
			this.steadyLevel = steadyLevel;
		}

		@Override
		public void apply(BeatBox bouncelet, PortValueSetter setter) {
			setter.setBlockSize(PowerOf2.p2048);
			setter.setOverlap(PowerOf2.p4);
			setter.setPortValue(bouncelet.inBeatLevel, beatLevel);
			setter.setPortValue(bouncelet.inSteadyLevel, steadyLevel);
		}
	}

	private static final int HISTORY = 9;
	private static final int REACH = 8;

	public InSpectrum inSpectrum = new InSpectrum("in", "Input spectrum");
	public OutSpectrum outSpectrum = new OutSpectrum("out", "Output spectrum");
	public InSpectrumPreset<BeatBox, Preset> inPreset = new InSpectrumPreset<BeatBox, Preset>(Preset.class, "preset",
			"What is done with the beats", Preset.BeatFilter);
	public InDouble inBeatLevel = new InDouble("beatLevel", "Level of the beats", 0.1, 0.0, 4.0);
	public InDouble inSteadyLevel = new InDouble("steadyLevel", "Level of the steady part", 1.0, 0.0, 4.0);

	private final SpectrumData spectrum = new SpectrumData();
	/** Per channel, the magnitudes of the last frames, a ring of HISTORY frames. */
	private float[][][] history;
	private int position;
	private final float[] times = new float[HISTORY];
	private final float[] neighbours = new float[2 * REACH + 1];

	public BeatBox() {
		super("audio.effect.spectrum.time.beatbox", "Filters, extracts or boosts the beats");
	}

	@Override
	public void cycle() {
		SpectrumData in = inSpectrum.read();
		spectrum.frames.clear();
		if (in != null) {
			spectrum.copySizes(in);
			int bins = in.windowSize / 2 + 1;
			if (history == null || history.length != in.nbChannels || history[0][0].length != bins) {
				history = new float[in.nbChannels][HISTORY][bins];
				position = 0;
			}
			double beat = inBeatLevel.read();
			double steady = inSteadyLevel.read();
			for (float[][] frame : in.frames) {
				float[][] out = new float[frame.length][frame[0].length];
				for (int chan = 0; chan < frame.length && chan < history.length; chan++) {
					separate(frame[chan], out[chan], history[chan], beat, steady);
				}
				position = (position + 1) % HISTORY;
				spectrum.frames.add(out);
			}
		}
		outSpectrum.write(spectrum);
	}

	private void separate(float[] bins, float[] out, float[][] past, double beat, double steady) {
		float[] magnitudes = past[position];
		int count = magnitudes.length;
		for (int k = 0; k < count; k++) {
			magnitudes[k] = (float) Math.hypot(bins[2 * k], bins[2 * k + 1]);
		}
		for (int k = 0; k < count; k++) {
			for (int t = 0; t < HISTORY; t++) {
				times[t] = past[t][k];
			}
			Arrays.sort(times);
			double steadyPart = times[HISTORY / 2];
			int low = Math.max(0, k - REACH);
			int high = Math.min(count - 1, k + REACH);
			System.arraycopy(magnitudes, low, neighbours, 0, high - low + 1);
			Arrays.sort(neighbours, 0, high - low + 1);
			double beatPart = neighbours[(high - low) / 2];
			double sum = beatPart * beatPart + steadyPart * steadyPart;
			double share = sum > 0 ? beatPart * beatPart / sum : 0.5;
			float gain = (float) (beat * share + steady * (1 - share));
			out[2 * k] = bins[2 * k] * gain;
			out[2 * k + 1] = bins[2 * k + 1] * gain;
		}
	}
}
