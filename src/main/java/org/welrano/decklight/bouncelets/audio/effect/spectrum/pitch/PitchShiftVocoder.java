package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.decklight.ports.InDouble;

/**
 * Pitch shift by the peak-picking phase-locked vocoder: every peak goes to its frequency times
 * the ratio, with the length of the sound kept.
 */
public class PitchShiftVocoder extends PhaseLockedVocoder {

	public InDouble inRatio = new InDouble("ratio", "Pitch ratio", 1.0, 0.25, 4.0);

	public PitchShiftVocoder() {
		super("audio.effect.spectrum.pitch.pitchshift-vocoder", "Pitch shift by a phase-locked vocoder");
	}

	@Override
	protected double shiftedBin(double bin, int windowSize) {
		return bin * inRatio.read();
	}
}
