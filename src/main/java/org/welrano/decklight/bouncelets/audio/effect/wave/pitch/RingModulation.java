package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.effect.wave.WaveEffect;
import org.welrano.decklight.ports.InDouble;

/**
 * Multiplies the signal by a sine of the shift frequency: a tone of f Hz becomes f - shift and
 * f + shift, each at half its amplitude.
 */
public class RingModulation extends WaveEffect {

	public InDouble inShift = new InDouble("shift", "Modulating frequency [Hz]", 40.0, 0.0, 1000.0);

	/** Phase of the modulating sine, in turns, kept across blocks. */
	private double phase;

	public RingModulation() {
		super("audio.effect.wave.pitch.ring-modulation", "Ring modulation");
	}

	@Override
	protected void process(float[][] in, float[][] out, int nbFrames) {
		double step = inShift.read() / AudioConfig.getSampleRate();
		for (int i = 0; i < nbFrames; i++) {
			float m = (float) Math.sin(2 * Math.PI * phase);
			for (int chan = 0; chan < in.length; chan++) {
				out[chan][i] = in[chan][i] * m;
			}
			phase += step;
			phase -= Math.floor(phase);
		}
	}
}
