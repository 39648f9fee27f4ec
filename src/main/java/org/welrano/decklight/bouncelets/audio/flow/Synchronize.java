/*
 * Gives two waves a common latency, the larger of the two, by delaying each through its own Delay
 * by the difference. Each Delay keeps its pending frames across cycles, so frames held back in one
 * block come out at the start of the next.
 */
package org.welrano.decklight.bouncelets.audio.flow;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

/**
 * Lines two waves up: the one whose path has gathered less latency is delayed by the
 * difference, so that both come out with the larger latency. A missing input gives silence.
 */
public class Synchronize extends Bouncelet {

	public InAudio inAudio1 = new InAudio("in1", "First input wave");
	public InAudio inAudio2 = new InAudio("in2", "Second input wave");
	public OutAudio outAudio1 = new OutAudio("out1", "First wave, aligned");
	public OutAudio outAudio2 = new OutAudio("out2", "Second wave, aligned");

	private final Delay delay1 = new Delay();
	private final Delay delay2 = new Delay();

	public Synchronize() {
		super("audio.flow.synchronize", "Align two audio waves");
	}

	@Override
	public void cycle() {
		WaveData a = inAudio1.read();
		WaveData b = inAudio2.read();
		int latency = Math.max(a == null ? 0 : a.latency, b == null ? 0 : b.latency);
		delay1.process(a, latency, outAudio1);
		delay2.process(b, latency, outAudio2);
	}

	/**
	 * Delays a wave by its latency's shortfall.
	 */
	private static class Delay {
		/** The frames before the current block that are still to come out, oldest first. */
		private float[][] line = new float[1][0];

		void process(WaveData in, int latency, OutAudio outAudio) {
			if (in == null) {
				int nbFrames = AudioConfig.blockSize();
				outAudio.prepare(1, nbFrames, WindowInfo.noWindow(nbFrames));
				java.util.Arrays.fill(outAudio.get().data[0], 0f);
				outAudio.get().latency = latency;
				return;
			}
			// This is never negative, since latency is the maximum: with latencies 100 and 40, the
			// first wave gets 0 and the second gets 60.
			int delay = latency - in.latency;
			// On a new channel count or delay, the newest frames are kept at the line's end:
			// growing from 60 to 80 leaves 20 zeros in front, and shrinking drops the oldest
			// frames.
			if (line.length != in.nbChannels || line[0].length != delay) {
				float[][] resized = new float[in.nbChannels][delay];
				for (int chan = 0; chan < Math.min(line.length, in.nbChannels); chan++) {
					int kept = Math.min(delay, line[chan].length);
					System.arraycopy(line[chan], line[chan].length - kept, resized[chan], delay - kept, kept);
				}
				line = resized;
			}
			int n = in.nbFrames;
			outAudio.prepare(in.nbChannels, n, WindowInfo.noWindow(n));
			WaveData out = outAudio.get();
			for (int chan = 0; chan < in.nbChannels; chan++) {
				float[] delayed = line[chan];
				// With a delay of 60 and 256 frames, 60 frames come from the line and 196 from the
				// input, whose last 60 then refill the line.
				int fromLine = Math.min(delay, n);
				System.arraycopy(delayed, 0, out.data[chan], 0, fromLine);
				System.arraycopy(in.data[chan], 0, out.data[chan], fromLine, n - fromLine);
				// When the delay exceeds the block, only n frames leave the line; the rest shift
				// forward and the whole block goes in at the end.
				if (delay > n) {
					System.arraycopy(delayed, n, delayed, 0, delay - n);
					System.arraycopy(in.data[chan], 0, delayed, delay - n, n);
				} else {
					System.arraycopy(in.data[chan], n - delay, delayed, 0, delay);
				}
			}
			out.latency = latency;
		}
	}
}
