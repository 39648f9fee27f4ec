package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.convert.format.Fft;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InputPort;

/**
 * Phase-vocoder pitch shift with peaks moved as a whole. Each local maximum of the magnitudes is
 * a partial, whose frequency comes from its phase advance since the last frame; its bins (up to
 * the lowest bin towards the next peak) are moved by the distance to the shifted frequency and
 * turned so that the partial's phase runs on at its new frequency.
 * <p>
 * A move by a fraction of a bin reads the spectrum between bins: the frame is padded with zeros
 * to zeroPadding times its size, whose spectrum holds zeroPadding values per bin, and moves are
 * rounded to that grid. The phase runs on at the exact shifted frequency, so the pitch is right
 * whatever the padding; a partial moved up to half a grid step off that frequency drifts from
 * its phase across the frame, which loses level (up to a tenth without padding).
 */
public class PitchShiftOcean extends Bouncelet {

	public InSpectrum inSpectrum = new InSpectrum("in", "Input spectrum");
	public OutSpectrum outSpectrum = new OutSpectrum("out", "Pitch-shifted spectrum");
	public InDouble inRatio = new InDouble("ratio", "Pitch ratio", 1.0, 0.25, 4.0);
	public InputPort<PowerOf2> inZeroPadding;

	private final SpectrumData spectrum = new SpectrumData();
	private int size;
	private int hop;
	private int padding;
	private Fft fft;
	private Fft paddedFft;
	private double[][] lastPhase;
	private double[][] runningPhase;
	private double[] magnitude;
	private double[] phase;
	private double[] frequency;
	private double[] re;
	private double[] im;

	public PitchShiftOcean() {
		this("audio.effect.spectrum.pitch.pitchshift-ocean", "Pitch shift of peaks", PowerOf2.p2);
	}

	protected PitchShiftOcean(String name, String description, PowerOf2 zeroPadding) {
		super(name, description);
		inZeroPadding = new InputPort<PowerOf2>(PowerOf2.class, "zeroPadding", "Zero padding factor", zeroPadding);
	}

	@Override
	public void cycle() {
		SpectrumData in = inSpectrum.read();
		spectrum.frames.clear();
		if (in != null) {
			spectrum.copySizes(in);
			int pad = inZeroPadding.read().intValue();
			if (fft == null || in.windowSize != size || in.windowSize / in.overlap != hop || pad != padding
					|| in.nbChannels != lastPhase.length) {
				reset(in, pad);
			}
			double ratio = inRatio.read();
			for (float[][] frame : in.frames) {
				float[][] shifted = new float[frame.length][];
				for (int chan = 0; chan < frame.length; chan++) {
					shifted[chan] = shift(frame[chan], chan, ratio);
				}
				spectrum.frames.add(shifted);
			}
		}
		outSpectrum.write(spectrum);
	}

	private void reset(SpectrumData in, int pad) {
		size = in.windowSize;
		hop = size / in.overlap;
		padding = pad;
		fft = new Fft(size);
		paddedFft = new Fft(size * pad);
		lastPhase = new double[in.nbChannels][size / 2 + 1];
		runningPhase = new double[in.nbChannels][size / 2 + 1];
		magnitude = new double[size / 2 + 1];
		phase = new double[size / 2 + 1];
		frequency = new double[size / 2 + 1];
		re = new double[size * pad];
		im = new double[size * pad];
	}

	private float[] shift(float[] bins, int chan, double ratio) {
		int half = size / 2;
		for (int k = 0; k <= half; k++) {
			magnitude[k] = Math.hypot(bins[2 * k], bins[2 * k + 1]);
			phase[k] = Math.atan2(bins[2 * k + 1], bins[2 * k]);
			double advance = PhaseLockedVocoder.wrap(phase[k] - lastPhase[chan][k] - 2 * Math.PI * k * hop / size);
			frequency[k] = k + advance * size / (2 * Math.PI * hop);
			lastPhase[chan][k] = phase[k];
		}
		padSpectrum(bins);
		float[] result = new float[size + 2];
		int start = 0;
		int peak = nextPeak(0);
		while (peak >= 0) {
			int next = nextPeak(peak + 1);
			int end = half;
			if (next >= 0) {
				end = peak;
				for (int k = peak + 1; k < next; k++) {
					if (magnitude[k] < magnitude[end]) {
						end = k;
					}
				}
			}
			movePeak(result, chan, ratio, start, end, peak);
			start = end + 1;
			peak = next;
		}
		return result;
	}

	/**
	 * The spectrum of the frame padded with zeros, into re and im: index i is bin i / padding.
	 */
	private void padSpectrum(float[] bins) {
		int half = size / 2;
		for (int k = 0; k <= half; k++) {
			re[k] = bins[2 * k];
			im[k] = bins[2 * k + 1];
		}
		if (padding == 1) {
			return;
		}
		for (int k = half + 1; k < size; k++) {
			re[k] = re[size - k];
			im[k] = -im[size - k];
		}
		fft.transform(re, im, true);
		java.util.Arrays.fill(re, size, re.length, 0.0);
		java.util.Arrays.fill(im, 0.0);
		paddedFft.transform(re, im, false);
	}

	/**
	 * The first local maximum of the magnitudes at or after the bin, or -1.
	 */
	private int nextPeak(int from) {
		int half = size / 2;
		for (int k = from; k <= half; k++) {
			if (magnitude[k] > 0 && (k == 0 || magnitude[k] > magnitude[k - 1]) && (k == half || magnitude[k] >= magnitude[k + 1])) {
				return k;
			}
		}
		return -1;
	}

	/**
	 * Adds the bins start to end, moved to the peak's shifted frequency and turned to its
	 * running phase, to the result.
	 */
	private void movePeak(float[] result, int chan, double ratio, int start, int end, int peak) {
		double move = Math.rint((ratio - 1) * frequency[peak] * padding) / padding;
		double[] running = runningPhase[chan];
		// the phase at the frame's first sample, where the moved frame keeps the input's phase
		double newPhase = PhaseLockedVocoder.wrap(running[peak] + 2 * Math.PI * ratio * frequency[peak] * hop / size);
		double turn = newPhase - phase[peak] - Math.PI * (peak - frequency[peak]);
		double cos = Math.cos(turn);
		double sin = Math.sin(turn);
		for (int k = start; k <= end; k++) {
			running[k] = newPhase;
		}
		int first = Math.max(0, (int) Math.ceil(start + move));
		int last = Math.min(size / 2, (int) Math.floor(end + move));
		for (int j = first; j <= last; j++) {
			int i = (int) Math.rint((j - move) * padding);
			result[2 * j] += (float) (re[i] * cos - im[i] * sin);
			result[2 * j + 1] += (float) (re[i] * sin + im[i] * cos);
		}
	}
}
