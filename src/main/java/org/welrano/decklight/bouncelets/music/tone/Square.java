/*
 * Square tone: the integral climbs as the phase while the wave is 1 and peaks at 0.5 at half a
 * period.
 */
package org.welrano.decklight.bouncelets.music.tone;

/**
 * Square wave, 1 then -1 for half a period each.
 */
public class Square extends Oscillator {

	public Square() {
		super("music.tone.square", "Square wave, 1 then -1 for half a period each");
	}

	@Override
	protected Waveform newWaveform() {
		return new Waveform() {
			@Override
			protected double integral(double phase, double harmonics) {
				// It then falls as 1 − phase while the wave is -1, back to 0.
				return phase < 0.5 ? phase : 1.0 - phase;
			}
		};
	}
}
