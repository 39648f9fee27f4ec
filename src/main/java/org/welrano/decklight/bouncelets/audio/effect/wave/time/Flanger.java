package org.welrano.decklight.bouncelets.audio.effect.wave.time;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.effect.wave.WaveEffect;
import org.welrano.decklight.ports.InputPort;

/**
 * Flanger: the input mixed half and half with a copy of itself delayed by a few milliseconds,
 * the delay swept slowly up and down by a sine. The delayed copy is fed back into the delay line,
 * which sharpens the comb filter the mix makes; with negative feedback the copy is mixed in
 * inverted, without which the feedback would all but flatten the comb.
 */
public class Flanger extends WaveEffect {

	/** The sounds offered: the delay's sweep, its rate and the feedback. */
	public enum Preset {
		CLASSIC("Classic", 1.0, 5.0, 0.25, 0.4),
		JET("Jet plane", 0.3, 8.0, 0.1, 0.7),
		METALLIC("Metallic", 2.0, 3.0, 1.0, -0.6);

		private final String label;
		/** Shortest and longest delay [ms], sweep rate [Hz], share of the delayed copy fed back. */
		final double minDelay, maxDelay, rate, feedback;

		private Preset(String label, double minDelay, double maxDelay, double rate, double feedback) {
			this.label = label;
			this.minDelay = minDelay;
			this.maxDelay = maxDelay;
			this.rate = rate;
			this.feedback = feedback;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/** Longest delay of every preset [ms]. */
	private static final double MAX_DELAY = 8.0;

	public InputPort<Preset> inPreset = new InputPort<Preset>(Preset.class, "preset", "Kind of flanging", Preset.CLASSIC);

	/** Per channel, a delay line of a power of 2 frames. */
	private float[][] lines = new float[0][];
	private int sampleRate;
	private int mask;
	private int write;
	/** Phase of the sweep, in turns, kept across blocks. */
	private double phase;

	public Flanger() {
		super("audio.effect.wave.time.flanger", "Flanger");
	}

	@Override
	protected void process(float[][] in, float[][] out, int nbFrames) {
		int rate = AudioConfig.getSampleRate();
		if (lines.length != in.length || rate != sampleRate) {
			sampleRate = rate;
			mask = Integer.highestOneBit((int) (MAX_DELAY * rate / 1000) + 2) * 2 - 1;
			lines = new float[in.length][mask + 1];
			write = 0;
		}
		Preset preset = inPreset.read();
		float feedback = (float) preset.feedback;
		for (int i = 0; i < nbFrames; i++) {
			double ms = preset.minDelay + (preset.maxDelay - preset.minDelay) * (1 - Math.cos(2 * Math.PI * phase)) / 2;
			double delay = ms * rate / 1000;
			int whole = (int) delay;
			float frac = (float) (delay - whole);
			for (int chan = 0; chan < in.length; chan++) {
				float[] line = lines[chan];
				float wet = line[(write - whole) & mask] * (1 - frac) + line[(write - whole - 1) & mask] * frac;
				line[write] = in[chan][i] + feedback * wet;
				out[chan][i] = 0.5f * (in[chan][i] + (feedback < 0 ? -wet : wet));
			}
			write = (write + 1) & mask;
			phase += preset.rate / rate;
			phase -= Math.floor(phase);
		}
	}
}
