/*
 * Triangle tone: the wave is 4p − 1 on the first half and 3 − 4p on the second.
 */
package org.welrano.decklight.bouncelets.music.tone;

/**
 * Triangle wave, rising from -1 to 1 and back each period.
 */
public class Triangle extends Oscillator {

	public Triangle() {
		super("music.tone.triangle", "Triangle wave, rising from -1 to 1 and back each period");
	}

	@Override
	protected Waveform newWaveform() {
		return new Waveform() {
			@Override
			protected double integral(double phase, double harmonics) {
				// Both pieces are 0 at phase 0.5, so they join there, and the second also ends at
				// 0.
				return phase < 0.5 ? 2 * phase * phase - phase : 3 * phase - 2 * phase * phase - 1.0;
			}
		};
	}
}
