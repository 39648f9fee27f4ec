package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.rainbow;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftOcean;
import org.welrano.decklight.macro.IncarnatedBouncelet;

/**
 * The pitch shift of batch renders: PitchShiftOcean with a zero padding of 8, so that each
 * partial is moved to within a sixteenth of a bin of its shifted frequency.
 */
public class PitchShiftRainbow extends PitchShiftOcean {

	public PitchShiftRainbow() {
		super("audio.effect.spectrum.pitch.rainbow.pitchshift-rainbow", "Pitch shift for batch renders", PowerOf2.p8);
	}

	/**
	 * The rainbow pitch shift on audio ("audio.effect.fourier.pitch.rainbow.pitchshift-rainbow"),
	 * a type of its own so that it can be made by its no-argument constructor.
	 */
	public static class Fourier extends IncarnatedBouncelet {

		public Fourier() {
			super(PitchShiftRainbow.class);
		}
	}
}
