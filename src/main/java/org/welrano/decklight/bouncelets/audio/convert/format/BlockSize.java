/*
 * Turns an audio wave of any block length into blocks of the requested frame count. Each cycle
 * appends the input's frames to a per-channel queue, dropping the oldest ones when they would
 * overflow it. It then takes one output block from the front of the queue, padding the block's
 * start with zeros when too few frames are queued. A delay kept across cycles tracks how far the
 * output lags the input.
 */
package org.welrano.decklight.bouncelets.audio.convert.format;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.ports.InputPort;

/**
 * Re-blocks a wave: emits the block size's frames per cycle from a queue of the frames it got.
 * When the queue runs short, the block starts with silence; the frames of silence put in (less
 * those dropped when the queue overflows) add to the latency.
 */
public class BlockSize extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");
	public InputPort<PowerOf2> inBlockSize = new InputPort<PowerOf2>(PowerOf2.class, "blockSize", "Frames per cycle", AudioConfig.getBlockSize());

	/**
	 * Rows are channels. The row length is the capacity, which only grows, and queueLength counts
	 * the valid frames at the front.
	 */
	private float[][] queue = new float[1][0];
	private int queueLength;
	private int delay;

	public BlockSize() {
		super("audio.convert.format.block-size", "Change the block size of an audio wave");
	}

	@Override
	public void cycle() {
		WaveData in = inAudio.read();
		int nbFrames = inBlockSize.read().intValue();
		if (in != null) {
			// A new channel count discards the queued frames and rebuilds the queue for that
			// count.
			if (in.nbChannels != queue.length) {
				queue = new float[in.nbChannels][0];
				queueLength = 0;
			}
			// Capacity is four times the larger of the output and input blocks; 512 out and 128 in
			// gives 2048 frames.
			int limit = 4 * Math.max(nbFrames, in.nbFrames);
			if (queue[0].length < limit) {
				float[][] larger = new float[in.nbChannels][limit];
				for (int chan = 0; chan < in.nbChannels; chan++) {
					System.arraycopy(queue[chan], 0, larger[chan], 0, queueLength);
				}
				queue = larger;
			}
			// Frames that do not fit are dropped from the oldest end. With capacity 2048, 1900
			// frames queued and 512 arriving, drop is 364. Dropped frames are never output, so
			// they lower the delay.
			int drop = Math.max(0, queueLength + in.nbFrames - queue[0].length);
			for (int chan = 0; chan < in.nbChannels; chan++) {
				System.arraycopy(queue[chan], drop, queue[chan], 0, queueLength - drop);
				System.arraycopy(in.data[chan], 0, queue[chan], queueLength - drop, in.nbFrames);
			}
			queueLength += in.nbFrames - drop;
			delay -= drop;
		}
		outAudio.prepare(queue.length, nbFrames, WindowInfo.noWindow(nbFrames));
		WaveData out = outAudio.get();
		// gap is the number of zeros needed. Asking for 512 frames with 200 queued gives 312 zeros
		// followed by the 200 frames, which empties the queue.
		int gap = Math.max(0, nbFrames - queueLength);
		for (int chan = 0; chan < queue.length; chan++) {
			java.util.Arrays.fill(out.data[chan], 0, gap, 0f);
			System.arraycopy(queue[chan], 0, out.data[chan], gap, nbFrames - gap);
			System.arraycopy(queue[chan], nbFrames - gap, queue[chan], 0, queueLength - (nbFrames - gap));
		}
		queueLength -= nbFrames - gap;
		// Delay and latency change only on cycles with input; without input the queue still
		// drains, but no latency is set.
		if (in != null) {
			delay += gap;
			out.latency = in.latency + delay;
		}
	}
}
