package org.welrano.decklight.bouncelets.audio.effect.wave.amplitude;

import org.welrano.decklight.bouncelets.audio.effect.wave.WaveEffect;

/**
 * Soft clipping: y = 1.5 x - 0.5 x^3, which bends smoothly into the limit of 1 reached at |x| = 1;
 * louder samples stay at the limit. Small signals come out 1.5 times (3.5 dB) louder.
 */
public class Saturate extends WaveEffect {

	public Saturate() {
		super("audio.effect.wave.amplitude.saturate", "Soft clipping");
	}

	@Override
	protected void process(float[][] in, float[][] out, int nbFrames) {
		for (int chan = 0; chan < in.length; chan++) {
			for (int i = 0; i < nbFrames; i++) {
				float x = Math.max(-1f, Math.min(1f, in[chan][i]));
				out[chan][i] = 1.5f * x - 0.5f * x * x * x;
			}
		}
	}
}
