package org.welrano.decklight.bouncelets.audio.effect.base;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.ports.InDouble;

/**
 * Multiplies a wave by a factor; a negative factor inverts it. A new factor is reached by a
 * ramp over one block, so that changes do not click.
 */
public class Volume extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InDouble inVolume = new InDouble("volume", "Amplitude factor", 1.0, -1.0, 1.0);
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	private double factor = Double.NaN;

	public Volume() {
		super("audio.effect.base.volume", "Change the volume of an audio wave");
	}

	@Override
	public void cycle() {
		factor = scale(inAudio.read(), outAudio, factor, inVolume.read());
	}

	/**
	 * Writes the input times a factor ramping from the last one to the new one; returns the new
	 * one.
	 */
	static double scale(WaveData in, OutAudio outAudio, double last, double factor) {
		int nbFrames = in == null ? AudioConfig.blockSize() : in.nbFrames;
		int nbChannels = in == null ? 1 : in.nbChannels;
		outAudio.prepare(nbChannels, nbFrames, WindowInfo.noWindow(nbFrames));
		WaveData out = outAudio.get();
		double from = Double.isNaN(last) ? factor : last;
		for (int chan = 0; chan < nbChannels; chan++) {
			for (int i = 0; i < nbFrames; i++) {
				double gain = from + (factor - from) * (i + 1) / nbFrames;
				out.data[chan][i] = in == null ? 0f : (float) (in.data[chan][i] * gain);
			}
		}
		out.latency = in == null ? 0 : in.latency;
		return factor;
	}
}
