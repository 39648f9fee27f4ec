package org.welrano.decklight.bouncelets.music.tone;

import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InputPort;

/**
 * Additive tone: harmonics whose amplitudes follow a bell centred on the centroid harmonic and
 * as wide as the multiplier says, so that about that many harmonics sound around the centroid.
 */
public class Synth extends Oscillator {

	public InputPort<Integer> inMultiplier = new InputPort<Integer>(Integer.class, "multiplier", "Width of the bell, in harmonics", 3);
	public InDouble inCentroid = new InDouble("centroid", "Harmonic the bell is centred on", 1.0, 1.0, 64.0);

	public Synth() {
		super("music.tone.synth", "Harmonics around a centroid");
	}

	@Override
	protected boolean parametersModified() {
		return inMultiplier.isModified() | inCentroid.isModified();
	}

	@Override
	protected Waveform newWaveform() {
		double width = Math.max(1, inMultiplier.read());
		double centroid = inCentroid.read();
		final double[] amplitudes = new double[(int) Math.ceil(centroid + 4 * width)];
		double sum = 0;
		for (int k = 1; k <= amplitudes.length; k++) {
			double x = (k - centroid) / width;
			sum += amplitudes[k - 1] = Math.exp(-0.5 * x * x);
		}
		for (int k = 0; k < amplitudes.length; k++) {
			amplitudes[k] /= sum;
		}
		return new Waveform() {
			@Override
			protected double integral(double phase, double harmonics) {
				double result = 0;
				for (int k = 1; k <= amplitudes.length && k < harmonics; k++) {
					result += amplitudes[k - 1] * (1.0 - Math.cos(2 * Math.PI * k * phase)) / (2 * Math.PI * k);
				}
				return result;
			}
		};
	}
}
