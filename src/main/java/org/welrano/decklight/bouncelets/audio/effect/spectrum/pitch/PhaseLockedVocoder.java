package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import java.util.Arrays;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.ports.InputPort;

/**
 * Peak-picking phase-locked vocoder. In each frame it finds the peaks of the magnitude, gives
 * every bin to the region of a peak (regions meet at the lowest bin between two peaks), and moves
 * each region whole, by a number of bins, to where {@link #shiftedBin} sends its peak's
 * frequency. The bins of a region keep their phases relative to the peak (phase locking); the
 * region turns by the frequency change times the time elapsed, summed from frame to frame along
 * the region that held the peak's bin in the last frame, so that successive frames join. The
 * turn is exact for the peak's frequency, so the rounding of the move to whole bins does not
 * change the pitch.
 */
public abstract class PhaseLockedVocoder extends Bouncelet {

	/** How peaks are found. */
	public enum PickMode {
		/** A peak is the largest bin within two bins either side. */
		Linear,
		/** A peak is the largest bin within a quarter tone either side: few peaks high up. */
		LogScale
	}

	private static final double QUARTER_TONE = Math.pow(2.0, 1.0 / 24.0) - 1.0;

	public InSpectrum inSpectrum = new InSpectrum("in", "Input spectrum");
	public OutSpectrum outSpectrum = new OutSpectrum("out", "Output spectrum");
	public InputPort<PickMode> inPickMode = new InputPort<PickMode>(PickMode.class, "pickMode", "How peaks are found", PickMode.LogScale);
	public InputPort<Integer> inPeakCount = new InputPort<Integer>(Integer.class, "peakCount", "Most peaks kept, the strongest", 400);
	public InputPort<Boolean> inMerging = new InputPort<Boolean>(Boolean.class, "merging",
			"Add the regions moved onto the same bins, else keep the strongest one", true);
	public InputPort<Boolean> inFastApprox = new InputPort<Boolean>(Boolean.class, "fastApprox",
			"Peak frequencies from the magnitudes alone, else from the phase advance", false);

	private final SpectrumData spectrum = new SpectrumData();
	private int size;
	private int hop;
	/** Per channel: the last frame's phases, whether there was one, each bin's region turn. */
	private double[][] lastPhases;
	private boolean[] primed;
	private double[][] turns;
	private double[] nextTurns;
	private double[] magnitudes;
	private double[] phases;
	private double[] owners;
	private int[] peaks;

	protected PhaseLockedVocoder(String name, String description) {
		super(name, description);
	}

	/**
	 * The frequency a peak goes to, both in bins of a window of the given size.
	 */
	protected abstract double shiftedBin(double bin, int windowSize);

	@Override
	public void cycle() {
		SpectrumData in = inSpectrum.read();
		spectrum.frames.clear();
		if (in != null) {
			spectrum.copySizes(in);
			if (lastPhases == null || lastPhases.length != in.nbChannels || size != in.windowSize || hop != in.windowSize / in.overlap) {
				reset(in);
			}
			for (float[][] frame : in.frames) {
				float[][] out = new float[frame.length][frame[0].length];
				for (int chan = 0; chan < frame.length && chan < lastPhases.length; chan++) {
					shift(frame[chan], out[chan], chan);
				}
				spectrum.frames.add(out);
			}
		}
		outSpectrum.write(spectrum);
	}

	private void reset(SpectrumData in) {
		size = in.windowSize;
		hop = in.windowSize / in.overlap;
		int bins = size / 2 + 1;
		lastPhases = new double[in.nbChannels][bins];
		primed = new boolean[in.nbChannels];
		turns = new double[in.nbChannels][bins];
		nextTurns = new double[bins];
		magnitudes = new double[bins];
		phases = new double[bins];
		owners = new double[bins];
		peaks = new int[bins];
	}

	private void shift(float[] bins, float[] out, int chan) {
		int half = size / 2;
		for (int k = 0; k <= half; k++) {
			magnitudes[k] = Math.hypot(bins[2 * k], bins[2 * k + 1]);
			phases[k] = Math.atan2(bins[2 * k + 1], bins[2 * k]);
		}
		int count = findPeaks(half);
		boolean merging = inMerging.read();
		boolean fast = inFastApprox.read() || !primed[chan];
		double[] turn = turns[chan];
		Arrays.fill(owners, -1.0);
		Arrays.fill(nextTurns, 0.0);
		int low = 0;
		for (int p = 0; p < count; p++) {
			int k = peaks[p];
			int high = half;
			if (p + 1 < count) {
				high = k + 1;
				for (int j = k + 2; j < peaks[p + 1]; j++) {
					if (magnitudes[j] < magnitudes[high]) {
						high = j;
					}
				}
			}
			double bin;
			if (fast) {
				double a = Math.log(magnitudes[k - 1] + 1e-30);
				double b = Math.log(magnitudes[k] + 1e-30);
				double c = Math.log(magnitudes[k + 1] + 1e-30);
				double curve = a - 2 * b + c;
				bin = k + (curve < 0 ? 0.5 * (a - c) / curve : 0.0);
			} else {
				double expected = 2 * Math.PI * k * hop / size;
				bin = k + wrap(phases[k] - lastPhases[chan][k] - expected) * size / (2 * Math.PI * hop);
			}
			double target = shiftedBin(bin, size);
			int move = (int) Math.round(target - bin);
			double omega = 2 * Math.PI * (target - bin) / size;
			double regionTurn = wrap(turn[k] + omega * hop);
			// matches the exact frequency change at the middle of the window
			double applied = regionTurn + (omega - 2 * Math.PI * move / size) * size / 2;
			double cos = Math.cos(applied);
			double sin = Math.sin(applied);
			for (int j = low; j <= high; j++) {
				nextTurns[j] = regionTurn;
				int t = j + move;
				if (t < 0 || t > half) {
					continue;
				}
				double re = bins[2 * j] * cos - bins[2 * j + 1] * sin;
				double im = bins[2 * j] * sin + bins[2 * j + 1] * cos;
				if (merging) {
					out[2 * t] += (float) re;
					out[2 * t + 1] += (float) im;
				} else if (magnitudes[k] > owners[t]) {
					owners[t] = magnitudes[k];
					out[2 * t] = (float) re;
					out[2 * t + 1] = (float) im;
				}
			}
			low = high + 1;
		}
		System.arraycopy(nextTurns, 0, turn, 0, turn.length);
		System.arraycopy(phases, 0, lastPhases[chan], 0, phases.length);
		primed[chan] = true;
	}

	/**
	 * Puts the peaks of the magnitudes, by rising bin, in peaks; keeps the strongest ones.
	 */
	private int findPeaks(int half) {
		boolean logScale = inPickMode.read() == PickMode.LogScale;
		int count = 0;
		for (int k = 1; k < half; k++) {
			double m = magnitudes[k];
			int reach = logScale ? Math.max(1, (int) (k * QUARTER_TONE)) : 2;
			boolean peak = m > 0;
			for (int j = Math.max(0, k - reach); peak && j <= Math.min(half, k + reach); j++) {
				// the first bin of a plateau is its peak
				peak = j == k || (j < k ? magnitudes[j] < m : magnitudes[j] <= m);
			}
			if (peak) {
				peaks[count++] = k;
			}
		}
		int limit = Math.max(0, inPeakCount.read());
		if (count > limit) {
			double[] sorted = new double[count];
			for (int i = 0; i < count; i++) {
				sorted[i] = magnitudes[peaks[i]];
			}
			Arrays.sort(sorted);
			double threshold = limit == 0 ? Double.MAX_VALUE : sorted[count - limit];
			int kept = 0;
			for (int i = 0; i < count && kept < limit; i++) {
				if (magnitudes[peaks[i]] >= threshold) {
					peaks[kept++] = peaks[i];
				}
			}
			count = kept;
		}
		return count;
	}

	/** The angle brought into -pi..pi. */
	static double wrap(double angle) {
		return angle - 2 * Math.PI * Math.rint(angle / (2 * Math.PI));
	}
}
