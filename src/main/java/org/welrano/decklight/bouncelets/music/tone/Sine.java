/*
 * Sine tone whose integral (1 − cos 2πp) / 2π rises from 0 to 1/π at half a period and returns to
 * 0.
 */
package org.welrano.decklight.bouncelets.music.tone;

/**
 * Sine wave.
 */
public class Sine extends Oscillator {

	public Sine() {
		super("music.tone.sine", "Sine wave");
	}

	@Override
	protected Waveform newWaveform() {
		return new Waveform() {
			@Override
			protected double integral(double phase, double harmonics) {
				return (1.0 - Math.cos(2 * Math.PI * phase)) / (2 * Math.PI);
			}
		};
	}
}
