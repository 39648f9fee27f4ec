package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.analysis.Formants;
import org.welrano.decklight.bouncelets.audio.base.ShapeData;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InShape;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.ports.InDouble;

/**
 * Gives the input spectrum (the carrier) the envelope of the shape: each bin is multiplied by
 * shape / (envelope ^ whitening * top ^ (1 - whitening)), where envelope is the carrier's own
 * envelope and top its highest value. Whitening 1 flattens the carrier fully, 0 keeps its
 * envelope and only scales it; the phases stay the carrier's. The shape's frames go with the
 * spectrum's frames of the same cycle; without one, the last shape received is used.
 */
public class CrossSynth extends Bouncelet {

	public InSpectrum inSpectrum = new InSpectrum("in", "Carrier spectrum");
	public InShape inShape = new InShape("shape", "Envelope to give the carrier");
	public InDouble inWhitening = new InDouble("whitening", "How much the carrier's own envelope is flattened first", 1.0, 0.0, 1.0);
	public OutSpectrum outSpectrum = new OutSpectrum("out", "Output spectrum");

	private final SpectrumData result = new SpectrumData();
	private float[][] lastShape;

	public CrossSynth() {
		super("audio.effect.spectrum.filter.cross-synth", "Cross synthesis");
	}

	@Override
	public void cycle() {
		SpectrumData spectrum = inSpectrum.read();
		ShapeData shape = inShape.read();
		result.frames.clear();
		if (spectrum != null) {
			result.copySizes(spectrum);
			double whitening = inWhitening.read();
			for (int i = 0; i < spectrum.frames.size(); i++) {
				if (shape != null && !shape.frames.isEmpty()) {
					lastShape = shape.frames.get(Math.min(i, shape.frames.size() - 1));
				}
				float[][] frame = spectrum.frames.get(i);
				float[][] out = new float[frame.length][frame[0].length];
				for (int chan = 0; lastShape != null && chan < frame.length; chan++) {
					apply(frame[chan], lastShape[Math.min(chan, lastShape.length - 1)], whitening, spectrum.windowSize, out[chan]);
				}
				result.frames.add(out);
			}
		}
		if (shape != null && !shape.frames.isEmpty()) {
			lastShape = shape.frames.get(shape.frames.size() - 1);
		}
		outSpectrum.write(result);
	}

	private static void apply(float[] bins, float[] shape, double whitening, int windowSize, float[] out) {
		float[] envelope = Formants.envelope(bins, windowSize);
		double top = 0;
		for (float value : envelope) {
			top = Math.max(top, value);
		}
		double flat = Math.pow(top, 1.0 - whitening);
		int nbBins = envelope.length;
		for (int k = 0; k < nbBins; k++) {
			double norm = Math.pow(envelope[k], whitening) * flat;
			// a shape of other bins is read at the same frequency
			double gain = norm > 1e-30 ? shape[k * (shape.length - 1) / (nbBins - 1)] / norm : 0.0;
			out[2 * k] = (float) (bins[2 * k] * gain);
			out[2 * k + 1] = (float) (bins[2 * k + 1] * gain);
		}
	}
}
