package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.ports.InDouble;

/**
 * Pitch shift in the time domain by two read heads ("rollers") moving through the recent input
 * at the ratio's speed. Each head's delay sweeps a span of {@link #SPAN} frames and jumps back
 * when it reaches an end; the heads are half a span apart and crossfaded by sin² and cos² of
 * their place in the span, so each is silent when it jumps. A jumping head lands up to
 * {@link #SEARCH} frames further back, where the last {@link #MATCH} frames it reads best match
 * those the other head reads, so that the two are in phase while they cross. Works at any block
 * size; the output is late by about half a span.
 */
public class PitchShiftRollers extends Bouncelet {

	private static final int SPAN = 2048;
	private static final int MIN_DELAY = 2;
	private static final int SEARCH = 512;
	private static final int MATCH = 256;
	private static final int MASK = 4095;

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InDouble inRatio = new InDouble("ratio", "Pitch ratio", 1.0, 0.25, 4.0);
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	private float[][] history = new float[1][MASK + 1];
	private int position;
	/** Place of the first head in its span, 0 to 1; the second is half a span on. */
	private double phase;
	private final double[] places = { 0.0, 0.5 };
	private final int[] offsets = new int[2];

	public PitchShiftRollers() {
		super("audio.effect.wave.pitch.pitchshift-rollers", "Pitch shift by crossfaded moving read heads");
	}

	@Override
	public void cycle() {
		WaveData in = inAudio.read();
		int nbChannels = in == null ? history.length : in.nbChannels;
		int nbFrames = in == null ? AudioConfig.blockSize() : in.nbFrames;
		if (history.length != nbChannels) {
			history = new float[nbChannels][MASK + 1];
		}
		outAudio.prepare(nbChannels, nbFrames, WindowInfo.noWindow(nbFrames));
		WaveData out = outAudio.get();
		double step = (1.0 - inRatio.read()) / SPAN;
		for (int i = 0; i < nbFrames; i++) {
			for (int chan = 0; chan < nbChannels; chan++) {
				history[chan][position & MASK] = in == null ? 0f : in.data[chan][i];
			}
			for (int head = 0; head < 2; head++) {
				double place = head == 0 ? phase : phase < 0.5 ? phase + 0.5 : phase - 0.5;
				boolean jumped = Math.abs(place - places[head]) > 0.5;
				places[head] = place;
				if (jumped) {
					offsets[head] = 0;
					offsets[head] = match(delay(head), delay(1 - head));
				}
			}
			double gain = Math.sin(Math.PI * phase);
			gain *= gain;
			for (int chan = 0; chan < nbChannels; chan++) {
				out.data[chan][i] = (float) (gain * read(history[chan], delay(0)) + (1 - gain) * read(history[chan], delay(1)));
			}
			position++;
			phase += step;
			phase -= Math.floor(phase);
		}
		out.latency = (in == null ? 0 : in.latency) + MIN_DELAY + SPAN / 2 + SEARCH / 2;
	}

	private double delay(int head) {
		return MIN_DELAY + places[head] * SPAN + offsets[head];
	}

	/**
	 * The extra delay, below SEARCH, at which the frames read best match, in shape, those read at
	 * the other delay.
	 */
	private int match(double delay, double otherDelay) {
		int from = position - (int) delay;
		int other = position - (int) otherDelay;
		int best = 0;
		double bestScore = 0;
		for (int offset = 0; offset < SEARCH; offset++) {
			double product = 0;
			double energy = 1e-9;
			for (float[] channel : history) {
				for (int j = 0; j < MATCH; j++) {
					float x = channel[(from - offset - j) & MASK];
					product += x * channel[(other - j) & MASK];
					energy += x * x;
				}
			}
			double score = product / Math.sqrt(energy);
			if (score > bestScore) {
				bestScore = score;
				best = offset;
			}
		}
		return best;
	}

	/** The input at the delay, interpolated between two frames. */
	private float read(float[] channel, double delay) {
		double at = position - delay;
		int before = (int) Math.floor(at);
		float fraction = (float) (at - before);
		return channel[before & MASK] * (1 - fraction) + channel[(before + 1) & MASK] * fraction;
	}
}
