package org.welrano.decklight.bouncelets.music.effect;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.bouncelets.music.ports.InTone;
import org.welrano.decklight.bouncelets.music.ports.OutTone;
import org.welrano.decklight.ports.InDouble;

/**
 * Soft clipping of a tone: tanh(level x) / tanh(level), so that a full-scale tone keeps its peaks
 * at 1 while the level drives it into the curve.
 */
public class Saturate extends Bouncelet {

	public InTone inTone = new InTone("in", "Tone to saturate");
	public InDouble inLevel = new InDouble("level", "Drive into the clipping curve", 1.0, 0.1, 20.0);
	public OutTone outTone = new OutTone("out", "Saturated tone");

	public Saturate() {
		super("music.effect.saturate", "Soft clipping of a tone");
	}

	@Override
	public void cycle() {
		if (inTone.isModified() | inLevel.isModified()) {
			final Tone tone = inTone.read();
			final double level = inLevel.read();
			final double gain = 1.0 / Math.tanh(level);
			outTone.write(tone == null ? null : new Tone() {
				@Override
				public double getSample(double noteOff, double from, double to) {
					return gain * Math.tanh(level * tone.getSample(noteOff, from, to));
				}
			});
		}
	}
}
