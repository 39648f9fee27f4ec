package org.welrano.decklight.bouncelets.audio.effect.wave.time;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.effect.wave.WaveEffect;
import org.welrano.decklight.ports.InDouble;

/**
 * Echo: the output is fed back into a delay line, so the input comes back after every delay,
 * each repeat the feedback times the one before: y[n] = x[n] + feedback * y[n - delay].
 */
public class Echo extends WaveEffect {

	/** Longest delay [s]. */
	private static final double MAX_DELAY = 2.0;

	public InDouble inDelay = new InDouble("delay", "Time between repeats [s]", 0.3, 0.001, MAX_DELAY);
	public InDouble inFeedback = new InDouble("feedback", "Level of each repeat relative to the one before", 0.5, 0.0, 1.0);

	/** Per channel, the last output frames, a power of 2 of them. */
	private float[][] lines = new float[0][];
	private int sampleRate;
	private int mask;
	private int write;

	public Echo() {
		super("audio.effect.wave.time.echo", "Echo");
	}

	@Override
	protected void process(float[][] in, float[][] out, int nbFrames) {
		int rate = AudioConfig.getSampleRate();
		if (lines.length != in.length || rate != sampleRate) {
			sampleRate = rate;
			mask = Integer.highestOneBit((int) (MAX_DELAY * rate)) * 2 - 1;
			lines = new float[in.length][mask + 1];
			write = 0;
		}
		int delay = (int) Math.max(1, Math.min(mask, Math.round(inDelay.read() * rate)));
		float feedback = (float) Math.max(0.0, Math.min(1.0, inFeedback.read()));
		for (int i = 0; i < nbFrames; i++) {
			for (int chan = 0; chan < in.length; chan++) {
				float y = in[chan][i] + feedback * lines[chan][(write - delay) & mask];
				lines[chan][write] = y;
				out[chan][i] = y;
			}
			write = (write + 1) & mask;
		}
	}
}
