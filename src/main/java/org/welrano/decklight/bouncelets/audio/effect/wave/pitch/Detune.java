package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.effect.wave.WaveEffect;
import org.welrano.decklight.ports.InDouble;

/**
 * Frequency shifter: every frequency f becomes f + shift. Two chains of allpass filters give
 * two copies of the signal 90 degrees apart (within a degree from 20 Hz to 20 kHz at 44.1 kHz),
 * which single-sideband modulation turns into the shifted signal with the other sideband
 * suppressed. Allpass filters only turn phases, so no latency is added.
 */
public class Detune extends WaveEffect {

	/** Coefficients of the two chains of second-order allpass stages (a^2 - z^-2) / (1 - a^2 z^-2). */
	private static final double[][] COEFFICIENTS = {
		{ 0.6923878, 0.9360654322959, 0.9882295226860, 0.9987488452737 },
		{ 0.4021921162426, 0.8561710882420, 0.9722909545651, 0.9952884791278 } };

	public InDouble inShift = new InDouble("shift", "Frequency shift [Hz]", 0.0, -500.0, 500.0);

	/** Per channel: x[n-1], x[n-2], y[n-1], y[n-2] of each stage, then the one-frame delay of chain 0. */
	private double[][] state = new double[0][];
	/** Phase of the shifting oscillator, in turns, kept across blocks. */
	private double phase;

	public Detune() {
		super("audio.effect.wave.pitch.detune", "Shift every frequency by the same amount");
	}

	@Override
	protected void process(float[][] in, float[][] out, int nbFrames) {
		if (state.length != in.length) {
			state = new double[in.length][4 * 8 + 1];
		}
		double step = inShift.read() / AudioConfig.getSampleRate();
		for (int i = 0; i < nbFrames; i++) {
			double cos = Math.cos(2 * Math.PI * phase);
			double sin = Math.sin(2 * Math.PI * phase);
			for (int chan = 0; chan < in.length; chan++) {
				double[] s = state[chan];
				double chain0 = allpass(0, s, in[chan][i]);
				double lagging = s[32];
				s[32] = chain0;
				double leading = allpass(1, s, in[chan][i]);
				// lagging is leading turned back by 90 degrees: turning leading + j lagging by the
				// oscillator's phase moves every frequency by the shift
				out[chan][i] = (float) (leading * cos - lagging * sin);
			}
			phase += step;
			phase -= Math.floor(phase);
		}
	}

	private static double allpass(int chain, double[] s, double x) {
		for (int stage = 0; stage < 4; stage++) {
			double a2 = COEFFICIENTS[chain][stage] * COEFFICIENTS[chain][stage];
			int k = 16 * chain + 4 * stage;
			double y = a2 * (x + s[k + 3]) - s[k + 1];
			s[k + 1] = s[k];
			s[k] = x;
			s[k + 3] = s[k + 2];
			s[k + 2] = y;
			x = y;
		}
		return x;
	}
}
