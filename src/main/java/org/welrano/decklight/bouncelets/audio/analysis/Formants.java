package org.welrano.decklight.bouncelets.audio.analysis;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.ShapeData;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutShape;

/**
 * The spectral envelope of each frame: the power smoothed over frequency, wide enough to bridge
 * the harmonics of a voice and narrow enough to keep its formants.
 */
public class Formants extends Bouncelet {

	/** Half the width, in Hz, of the triangle the power is averaged with. */
	private static final double HALF_BAND = 250.0;

	public InSpectrum inSpectrum = new InSpectrum("in", "Input spectrum");
	public OutShape outShape = new OutShape("out", "Spectral envelope of each frame");

	private final ShapeData shape = new ShapeData();

	public Formants() {
		super("audio.analysis.formants", "Spectral envelope");
	}

	@Override
	public void cycle() {
		SpectrumData spectrum = inSpectrum.read();
		shape.frames.clear();
		if (spectrum != null) {
			shape.nbChannels = spectrum.nbChannels;
			shape.windowSize = spectrum.windowSize;
			for (float[][] frame : spectrum.frames) {
				float[][] envelopes = new float[frame.length][];
				for (int chan = 0; chan < frame.length; chan++) {
					envelopes[chan] = envelope(frame[chan], spectrum.windowSize);
				}
				shape.frames.add(envelopes);
			}
		}
		outShape.write(shape);
	}

	/**
	 * The envelope of one frame's bins (real and imaginary parts interleaved): in each bin, the
	 * root of the power averaged with triangular weights over HALF_BAND Hz on each side.
	 */
	public static float[] envelope(float[] bins, int windowSize) {
		int nbBins = bins.length / 2;
		int half = Math.max(1, (int) Math.round(HALF_BAND * windowSize / AudioConfig.getSampleRate()));
		double[] power = new double[nbBins];
		for (int k = 0; k < nbBins; k++) {
			power[k] = bins[2 * k] * bins[2 * k] + bins[2 * k + 1] * bins[2 * k + 1];
		}
		float[] result = new float[nbBins];
		for (int k = 0; k < nbBins; k++) {
			double sum = 0;
			double weights = 0;
			for (int j = Math.max(0, k - half); j <= Math.min(nbBins - 1, k + half); j++) {
				double weight = half + 1 - Math.abs(j - k);
				sum += weight * power[j];
				weights += weight;
			}
			result[k] = (float) Math.sqrt(sum / weights);
		}
		return result;
	}
}
