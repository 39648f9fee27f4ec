package org.welrano.decklight.bouncelets.music.tone;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.bouncelets.music.ports.OutTone;

/**
 * A tone generator: writes its periodic tone once, and again when a parameter changed.
 */
public abstract class Oscillator extends Bouncelet {

	/**
	 * A periodic tone of base frequency 440 in tone time, given by the integral of its wave over
	 * one period. Each sample is the wave's mean over the sample's span, which damps what would
	 * fold back from above half the sample rate.
	 */
	public abstract static class Waveform implements Tone {

		/**
		 * The integral of the wave from phase 0 to the phase (0..1); it is 0 at both ends.
		 *
		 * @param harmonics how many harmonics fit below half the sample rate
		 */
		protected abstract double integral(double phase, double harmonics);

		@Override
		public double getSample(double noteOff, double from, double to) {
			double span = 440.0 * Math.max(to - from, 1e-9);
			double a = 440.0 * from;
			double b = a + span;
			double harmonics = 0.5 / span;
			return (integral(b - Math.floor(b), harmonics) - integral(a - Math.floor(a), harmonics)) / span;
		}
	}

	public OutTone outTone = new OutTone("out", "The tone");

	protected Oscillator(String name, String description) {
		super(name, description);
	}

	/**
	 * A new tone with the current parameters.
	 */
	protected abstract Waveform newWaveform();

	/**
	 * True when a parameter changed since the last call.
	 */
	protected boolean parametersModified() {
		return false;
	}

	@Override
	public void cycle() {
		if (parametersModified() || outTone.read() == null) {
			outTone.write(newWaveform());
		}
	}
}
