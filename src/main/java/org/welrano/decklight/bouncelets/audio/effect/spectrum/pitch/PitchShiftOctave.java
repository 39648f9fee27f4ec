package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;

/**
 * Shifts a spectrum one octave up. Output bin j is the product of input bins floor(j / 2) and
 * ceil(j / 2), scaled to their geometric mean magnitude: a partial's phase doubles, which is the
 * phase of the partial at twice the frequency in every frame, so no phase has to be tracked.
 * The partial's lobe comes out twice as wide, so the frame's window is half as wide and half as
 * high: with a narrow synthesis window (HannShrink16) the level is kept.
 */
public class PitchShiftOctave extends Bouncelet {

	public InSpectrum inSpectrum = new InSpectrum("in", "Input spectrum");
	public OutSpectrum outSpectrum = new OutSpectrum("out", "Spectrum one octave up");

	private final SpectrumData spectrum = new SpectrumData();

	public PitchShiftOctave() {
		super("audio.effect.spectrum.pitch.pitchshift-octave", "Pitch shift one octave up");
	}

	@Override
	public void cycle() {
		SpectrumData in = inSpectrum.read();
		spectrum.frames.clear();
		if (in != null) {
			spectrum.copySizes(in);
			for (float[][] frame : in.frames) {
				float[][] shifted = new float[frame.length][];
				for (int chan = 0; chan < frame.length; chan++) {
					shifted[chan] = octave(frame[chan]);
				}
				spectrum.frames.add(shifted);
			}
		}
		outSpectrum.write(spectrum);
	}

	private static float[] octave(float[] bins) {
		float[] result = new float[bins.length];
		for (int j = 0; j < bins.length / 2; j++) {
			int a = 2 * (j / 2);
			int b = 2 * ((j + 1) / 2);
			double re = bins[a] * bins[b] - bins[a + 1] * bins[b + 1];
			double im = bins[a] * bins[b + 1] + bins[a + 1] * bins[b];
			double norm = Math.sqrt(Math.hypot(bins[a], bins[a + 1]) * Math.hypot(bins[b], bins[b + 1]));
			if (norm > 0) {
				result[2 * j] = (float) (0.5 * re / norm);
				result[2 * j + 1] = (float) (0.5 * im / norm);
			}
		}
		return result;
	}
}
