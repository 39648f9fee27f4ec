package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.ports.InDouble;

/**
 * Pitch screw: the wet sound is the spectrum wound tighter around 220 Hz, every interval
 * narrowed to four fifths of itself (f goes to 220 (f / 220)^0.8 Hz) by the phase-locked vocoder.
 * The shift differs across the spectrum: 440 Hz comes out near 383 Hz, 880 Hz near 667 Hz,
 * 100 Hz near 117 Hz, so overtones are pulled down more than fundamentals and a harmonic sound
 * turns inharmonic and darker. The output is the input times the dry level plus the wet sound
 * times the wet level.
 */
public class PitchScrew extends PhaseLockedVocoder {

	private static final double PIVOT = 220.0;
	private static final double TWIST = 0.8;

	public InDouble inDryLevel = new InDouble("dry", "Level of the input", 0.0, 0.0, 2.0);
	public InDouble inWetLevel = new InDouble("wet", "Level of the screwed sound", 1.0, 0.0, 2.0);

	public PitchScrew() {
		super("audio.effect.spectrum.pitch.pitchscrew", "Pitch screwed across the spectrum");
	}

	@Override
	protected double shiftedBin(double bin, int windowSize) {
		double hertz = bin * AudioConfig.getSampleRate() / windowSize;
		if (hertz <= 0) {
			return bin;
		}
		return PIVOT * Math.pow(hertz / PIVOT, TWIST) * windowSize / AudioConfig.getSampleRate();
	}

	@Override
	public void cycle() {
		super.cycle();
		SpectrumData in = inSpectrum.read();
		if (in == null) {
			return;
		}
		float dry = inDryLevel.read().floatValue();
		float wet = inWetLevel.read().floatValue();
		SpectrumData out = outSpectrum.read();
		for (int f = 0; f < out.frames.size(); f++) {
			float[][] source = in.frames.get(f);
			float[][] target = out.frames.get(f);
			for (int chan = 0; chan < target.length; chan++) {
				for (int i = 0; i < target[chan].length; i++) {
					target[chan][i] = dry * source[chan][i] + wet * target[chan][i];
				}
			}
		}
	}
}
