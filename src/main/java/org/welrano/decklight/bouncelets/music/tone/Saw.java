/*
 * Sawtooth tone whose wave 2p − 1 integrates to p² − p, which is 0 at both ends of the period.
 */
package org.welrano.decklight.bouncelets.music.tone;

/**
 * Sawtooth wave, rising from -1 to 1 each period.
 */
public class Saw extends Oscillator {

	public Saw() {
		super("music.tone.saw", "Sawtooth wave, rising from -1 to 1 each period");
	}

	@Override
	protected Waveform newWaveform() {
		return new Waveform() {
			@Override
			protected double integral(double phase, double harmonics) {
				// At phase 0.5 this gives -0.25, the area under the negative first half.
				return phase * phase - phase;
			}
		};
	}
}
