package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.ports.InDouble;

/**
 * Splits every frame into sines, transients and noise, and scales each by its own level. A sine
 * is a peak standing well above the bins three away and as strong as in the frame before, with
 * the bins falling away from it. When over a third of the bins rise sharply at once, every bin
 * that is no sine is a transient for one window length. The rest is noise.
 */
public class StnFilter extends Bouncelet {

	public InSpectrum inSpectrum = new InSpectrum("in", "Input spectrum");
	public OutSpectrum outSpectrum = new OutSpectrum("out", "Output spectrum");
	public InDouble inSines = new InDouble("sines", "Level of the sines [dB]", 0.0, -96.0, 12.0);
	public InDouble inTransients = new InDouble("transients", "Level of the transients [dB]", 0.0, -96.0, 12.0);
	public InDouble inNoise = new InDouble("noise", "Level of the noise [dB]", 0.0, -96.0, 12.0);

	private final SpectrumData spectrum = new SpectrumData();
	/** Per channel, the bins' magnitudes in the frame before. */
	private float[][] previous = new float[0][0];
	/** Per channel, the frames left in which the bins that are no sines are transients. */
	private int[] transients;

	public StnFilter() {
		super("audio.effect.spectrum.filter.stn-filter", "Sines, transients and noise levels");
	}

	@Override
	public void cycle() {
		SpectrumData in = inSpectrum.read();
		spectrum.frames.clear();
		if (in != null) {
			spectrum.copySizes(in);
			if (previous.length != in.nbChannels || previous[0].length != in.windowSize / 2 + 1) {
				previous = new float[in.nbChannels][in.windowSize / 2 + 1];
				transients = new int[in.nbChannels];
			}
			float[] levels = { (float) AudioMath.dbToLevel(inSines.read()), (float) AudioMath.dbToLevel(inTransients.read()),
					(float) AudioMath.dbToLevel(inNoise.read()) };
			for (float[][] frame : in.frames) {
				float[][] result = new float[frame.length][];
				for (int chan = 0; chan < frame.length; chan++) {
					result[chan] = filter(frame[chan], chan, in.overlap, levels);
				}
				spectrum.frames.add(result);
			}
		}
		outSpectrum.write(spectrum);
	}

	private float[] filter(float[] bins, int chan, int overlap, float[] levels) {
		int nbBins = bins.length / 2;
		float[] before = previous[chan];
		float[] magnitude = new float[nbBins];
		int risen = 0;
		for (int k = 0; k < nbBins; k++) {
			magnitude[k] = (float) Math.hypot(bins[2 * k], bins[2 * k + 1]);
			if (magnitude[k] > 2 * before[k]) {
				risen++;
			}
		}
		if (3 * risen > nbBins) {
			transients[chan] = overlap;
		}
		boolean[] sine = new boolean[nbBins];
		for (int k = 1; k < nbBins - 1; k++) {
			float m = magnitude[k];
			float last = Math.max(before[k], Math.max(before[k - 1], before[k + 1]));
			if (m >= magnitude[k - 1] && m >= magnitude[k + 1] && m > 4 * Math.max(magnitude[Math.max(0, k - 3)], magnitude[Math.min(nbBins - 1, k + 3)])
					&& m < 2 * last && 2 * m > last) {
				sine[k] = true;
				for (int j = k - 1; j >= Math.max(0, k - 3) && magnitude[j] < magnitude[j + 1]; j--) {
					sine[j] = true;
				}
				for (int j = k + 1; j <= Math.min(nbBins - 1, k + 3) && magnitude[j] < magnitude[j - 1]; j++) {
					sine[j] = true;
				}
			}
		}
		float[] out = new float[bins.length];
		for (int k = 0; k < nbBins; k++) {
			float level = sine[k] ? levels[0] : transients[chan] > 0 ? levels[1] : levels[2];
			out[2 * k] = bins[2 * k] * level;
			out[2 * k + 1] = bins[2 * k + 1] * level;
		}
		previous[chan] = magnitude;
		if (transients[chan] > 0) {
			transients[chan]--;
		}
		return out;
	}
}
