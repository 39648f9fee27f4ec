package org.welrano.decklight.bouncelets.music.effect;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.bouncelets.music.ports.InTone;
import org.welrano.decklight.bouncelets.music.ports.OutTone;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InputPort;

/**
 * Phase modulation of a tone by itself: the tone played at numerator / denominator of its
 * frequency shifts the phase of the tone by up to depth radians. Depth 0 gives the tone as is.
 */
public class Cosmos extends Bouncelet {

	public InTone inTone = new InTone("in", "Tone to modulate");
	public InDouble inDepth = new InDouble("depth", "Modulation index, in radians", 0.0, 0.0, 20.0);
	public InputPort<Integer> inNumerator = new InputPort<Integer>(Integer.class, "numerator", "Numerator of the modulator's frequency ratio", 1);
	public InputPort<Integer> inDenominator = new InputPort<Integer>(Integer.class, "denominator", "Denominator of the modulator's frequency ratio", 1);
	public OutTone outTone = new OutTone("out", "Modulated tone");

	public Cosmos() {
		super("music.effect.cosmos", "Tone modulated by itself");
	}

	public InTone inTone() {
		return inTone;
	}

	public OutTone outTone() {
		return outTone;
	}

	public InDouble inDepth() {
		return inDepth;
	}

	public InputPort<Integer> inNumerator() {
		return inNumerator;
	}

	public InputPort<Integer> inDenominator() {
		return inDenominator;
	}

	@Override
	public void cycle() {
		if (inTone.isModified() | inDepth.isModified() | inNumerator.isModified() | inDenominator.isModified()) {
			final Tone tone = inTone.read();
			// A phase of 2 pi is one base period, 1/440 of tone time.
			final double shift = inDepth.read() / (2 * Math.PI * 440.0);
			final double ratio = inNumerator.read() / (double) Math.max(1, inDenominator.read());
			outTone.write(tone == null ? null : new Tone() {
				@Override
				public double getSample(double noteOff, double from, double to) {
					double offset = shift * tone.getSample(noteOff, ratio * from, ratio * to);
					return tone.getSample(noteOff, from + offset, to + offset);
				}
			});
		}
	}
}
