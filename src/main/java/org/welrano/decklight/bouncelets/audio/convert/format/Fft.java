package org.welrano.decklight.bouncelets.audio.convert.format;

import org.welrano.decklight.bouncelets.audio.base.WindowType;

/**
 * Radix-2 fast Fourier transform of one size, and the windows of spectral analysis and
 * synthesis.
 */
public class Fft {

	private final int size;
	private final double[] cos;
	private final double[] sin;
	private final int[] reversed;

	/**
	 * @param size a power of two
	 */
	public Fft(int size) {
		this.size = size;
		cos = new double[size / 2];
		sin = new double[size / 2];
		for (int i = 0; i < size / 2; i++) {
			cos[i] = Math.cos(2 * Math.PI * i / size);
			sin[i] = Math.sin(2 * Math.PI * i / size);
		}
		reversed = new int[size];
		int bits = Integer.numberOfTrailingZeros(size);
		for (int i = 0; i < size; i++) {
			reversed[i] = bits == 0 ? 0 : Integer.reverse(i) >>> (32 - bits);
		}
	}

	public int size() {
		return size;
	}

	/**
	 * Transforms in place: forward computes sum x[n] e^(-2 pi i k n / size); the inverse uses the
	 * opposite sign and divides by the size.
	 */
	public void transform(double[] re, double[] im, boolean inverse) {
		for (int i = 0; i < size; i++) {
			int j = reversed[i];
			if (j > i) {
				double t = re[i];
				re[i] = re[j];
				re[j] = t;
				t = im[i];
				im[i] = im[j];
				im[j] = t;
			}
		}
		double sign = inverse ? 1.0 : -1.0;
		for (int length = 2; length <= size; length <<= 1) {
			int half = length / 2;
			int step = size / length;
			for (int start = 0; start < size; start += length) {
				for (int k = 0; k < half; k++) {
					double wr = cos[k * step];
					double wi = sign * sin[k * step];
					int a = start + k;
					int b = a + half;
					double xr = re[b] * wr - im[b] * wi;
					double xi = re[b] * wi + im[b] * wr;
					re[b] = re[a] - xr;
					im[b] = im[a] - xi;
					re[a] += xr;
					im[a] += xi;
				}
			}
		}
		if (inverse) {
			for (int i = 0; i < size; i++) {
				re[i] /= size;
				im[i] /= size;
			}
		}
	}

	/**
	 * The window of the given type and length: Hann, or for HannShrink16 a Hann of a sixteenth of
	 * the length in the middle, zero elsewhere.
	 */
	public static double[] window(WindowType type, int length) {
		double[] result = new double[length];
		int width = length;
		if (type == WindowType.HannShrink16) {
			width = Math.max(1, length / 16);
		}
		int start = (length - width) / 2;
		for (int i = 0; i < width; i++) {
			result[start + i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / width);
		}
		return result;
	}
}
