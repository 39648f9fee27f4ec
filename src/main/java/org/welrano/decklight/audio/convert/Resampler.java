package org.welrano.decklight.audio.convert;

/**
 * Changes the sample rate of a stream of blocks by windowed sinc interpolation. The first output
 * frame is the first input frame, so the output keeps the input's timing.
 */
public class Resampler {

	/**
	 * Gives the input blocks, one array of frames per channel.
	 */
	public interface Source {
		/**
		 * @return the next block, or null when none can be had (taken as a silent block)
		 */
		float[][] getNextBlock();
	}

	/** Input frames on each side of an output frame that it is made of. */
	private static final int HALF_TAPS = 16;

	private final Source source;
	private final double ratio;
	private final int nbChannels;
	private final double cutoff;
	/** The kernel's weights for the output frame being made, the same for every channel. */
	private final double[] weights = new double[2 * HALF_TAPS];

	/** Input frames kept, one array per channel; frame 0 of the arrays is input frame bufStart. */
	private float[][] buffer;
	private long bufStart = -HALF_TAPS;
	private int bufLength = HALF_TAPS;
	/** Input position of the next output frame. */
	private double position = 0.0;

	/**
	 * @param ratio output rate divided by input rate
	 */
	public Resampler(Source source, double ratio, int nbChannels) {
		this.source = source;
		this.ratio = ratio;
		this.nbChannels = nbChannels;
		this.cutoff = Math.min(1.0, ratio);
		this.buffer = new float[nbChannels][4096];
	}

	public double getRatio() {
		return ratio;
	}

	/**
	 * Fills every frame of the output, one array per channel, taking input blocks as needed.
	 */
	public void resample(float[][] out) {
		int nbFrames = out[0].length;
		for (int i = 0; i < nbFrames; i++) {
			long center = (long) Math.floor(position);
			while (bufStart + bufLength <= center + HALF_TAPS) {
				append(source.getNextBlock());
			}
			long first = center - HALF_TAPS + 1;
			for (int k = 0; k < weights.length; k++) {
				weights[k] = kernel(position - (first + k));
			}
			for (int chan = 0; chan < out.length; chan++) {
				float[] in = buffer[Math.min(chan, nbChannels - 1)];
				double sum = 0.0;
				for (int k = 0; k < weights.length; k++) {
					sum += in[(int) (first + k - bufStart)] * weights[k];
				}
				out[chan][i] = (float) sum;
			}
			position += 1.0 / ratio;
		}
		discard((long) Math.floor(position) - HALF_TAPS);
	}

	private double kernel(double x) {
		double window = 0.5 + 0.5 * Math.cos(Math.PI * x / HALF_TAPS);
		double arg = Math.PI * cutoff * x;
		double sinc = Math.abs(arg) < 1e-9 ? 1.0 : Math.sin(arg) / arg;
		return cutoff * sinc * window;
	}

	private void append(float[][] block) {
		int length = block == null ? 4096 : block[0].length;
		if (bufLength + length > buffer[0].length) {
			float[][] larger = new float[nbChannels][2 * (bufLength + length)];
			for (int chan = 0; chan < nbChannels; chan++) {
				System.arraycopy(buffer[chan], 0, larger[chan], 0, bufLength);
			}
			buffer = larger;
		}
		for (int chan = 0; chan < nbChannels; chan++) {
			if (block == null) {
				java.util.Arrays.fill(buffer[chan], bufLength, bufLength + length, 0f);
			} else {
				System.arraycopy(block[chan], 0, buffer[chan], bufLength, length);
			}
		}
		bufLength += length;
	}

	/**
	 * Drops the input frames before the given one.
	 */
	private void discard(long firstKept) {
		int drop = (int) Math.min(bufLength, Math.max(0, firstKept - bufStart));
		if (drop > 0) {
			for (int chan = 0; chan < nbChannels; chan++) {
				System.arraycopy(buffer[chan], drop, buffer[chan], 0, bufLength - drop);
			}
			bufLength -= drop;
			bufStart += drop;
		}
	}
}
