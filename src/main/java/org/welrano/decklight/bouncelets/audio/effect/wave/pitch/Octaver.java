package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.decklight.bouncelets.audio.effect.wave.WaveEffect;
import org.welrano.decklight.ports.InDouble;

/**
 * Rectifier: blends the signal toward its absolute value, y = (1 - s) x + s |x|. A strength of
 * 0.5 is half-wave rectification (the negative half becomes 0), 1.0 full-wave (it is folded up),
 * which adds the octave above.
 */
public class Octaver extends WaveEffect {

	public InDouble inStrength = new InDouble("strength", "0: unchanged, 0.5: half wave, 1: full wave", 0.5, 0.0, 1.0);

	public Octaver() {
		super("audio.effect.wave.pitch.octaver", "Half- or full-wave rectification");
	}

	@Override
	protected void process(float[][] in, float[][] out, int nbFrames) {
		float s = inStrength.read().floatValue();
		for (int chan = 0; chan < in.length; chan++) {
			for (int i = 0; i < nbFrames; i++) {
				float x = in[chan][i];
				out[chan][i] = (1f - s) * x + s * Math.abs(x);
			}
		}
	}
}
