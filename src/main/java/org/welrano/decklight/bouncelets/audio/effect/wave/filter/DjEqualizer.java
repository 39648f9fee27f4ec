package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.effect.wave.WaveEffect;
import org.welrano.decklight.ports.InDouble;

/**
 * Three-band equalizer. Fourth-order Linkwitz-Riley crossovers split the signal at the low and
 * high cut: the low band is below the low cut, the high band above the high cut, the mid band
 * between them. The low band also goes through the allpass of the high crossover, so that with
 * every gain at 0 dB the bands add up to the input with only its phase turned.
 */
public class DjEqualizer extends WaveEffect {

	public InDouble inLowCut = new InDouble("low-cut", "Crossover between the low and mid bands [Hz]", 300.0, 20.0, 20000.0);
	public InDouble inHighCut = new InDouble("high-cut", "Crossover between the mid and high bands [Hz]", 3000.0, 20.0, 20000.0);
	public InDouble inLow = new InDouble("low", "Gain of the low band [dB]", 0.0, -96.0, 12.0);
	public InDouble inMid = new InDouble("mid", "Gain of the mid band [dB]", 0.0, -96.0, 12.0);
	public InDouble inHigh = new InDouble("high", "Gain of the high band [dB]", 0.0, -96.0, 12.0);

	private static final int LOW_PASS = 0, HIGH_PASS = 1, ALL_PASS = 2;

	/** b0, b1, b2, a1, a2 of the low cut's low and high pass, then the high cut's low, high and all pass. */
	private final double[][] coefficients = new double[5][];
	private int sampleRate;
	/** Per channel: the two state values of each of the 9 biquads. */
	private double[][] state = new double[0][];

	public DjEqualizer() {
		super("audio.effect.wave.filter.dj-equalizer", "Three-band equalizer");
	}

	@Override
	protected void process(float[][] in, float[][] out, int nbFrames) {
		int rate = AudioConfig.getSampleRate();
		if (inLowCut.isModified() | inHighCut.isModified() || rate != sampleRate) {
			sampleRate = rate;
			for (int type = LOW_PASS; type <= ALL_PASS; type++) {
				coefficients[2 + type] = biquad(type, inHighCut.read(), rate);
				if (type != ALL_PASS) {
					coefficients[type] = biquad(type, inLowCut.read(), rate);
				}
			}
		}
		if (state.length != in.length) {
			state = new double[in.length][18];
		}
		double low = AudioMath.dbToLevel(inLow.read());
		double mid = AudioMath.dbToLevel(inMid.read());
		double high = AudioMath.dbToLevel(inHigh.read());
		for (int chan = 0; chan < in.length; chan++) {
			double[] s = state[chan];
			for (int i = 0; i < nbFrames; i++) {
				double x = in[chan][i];
				double lowBand = filter(2 + ALL_PASS, s, 16, filter(LOW_PASS, s, 2, filter(LOW_PASS, s, 0, x)));
				double rest = filter(HIGH_PASS, s, 6, filter(HIGH_PASS, s, 4, x));
				double midBand = filter(2 + LOW_PASS, s, 10, filter(2 + LOW_PASS, s, 8, rest));
				double highBand = filter(2 + HIGH_PASS, s, 14, filter(2 + HIGH_PASS, s, 12, rest));
				out[chan][i] = (float) (low * lowBand + mid * midBand + high * highBand);
			}
		}
	}

	/** One step of the biquad with the given coefficients and its state at s[k], s[k + 1]. */
	private double filter(int biquad, double[] s, int k, double x) {
		double[] c = coefficients[biquad];
		double y = c[0] * x + s[k];
		s[k] = c[1] * x - c[3] * y + s[k + 1];
		s[k + 1] = c[2] * x - c[4] * y;
		return y;
	}

	/** A Butterworth (Q = 1/sqrt(2)) second-order section; two in a row make a Linkwitz-Riley filter. */
	private static double[] biquad(int type, double frequency, int rate) {
		double w = 2 * Math.PI * Math.max(10.0, Math.min(0.45 * rate, frequency)) / rate;
		double cos = Math.cos(w);
		double alpha = Math.sin(w) / Math.sqrt(2);
		double a0 = 1 + alpha;
		double b0 = type == LOW_PASS ? (1 - cos) / 2 : type == HIGH_PASS ? (1 + cos) / 2 : 1 - alpha;
		double b1 = type == LOW_PASS ? 1 - cos : type == HIGH_PASS ? -1 - cos : -2 * cos;
		double b2 = type == ALL_PASS ? 1 + alpha : b0;
		return new double[] { b0 / a0, b1 / a0, b2 / a0, -2 * cos / a0, (1 - alpha) / a0 };
	}
}
