package org.welrano.decklight.macro;

import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;

/**
 * A spectral bouncelet with analysers of its own, which IncarnatedBouncelet sets up like the
 * visible ones so that their spectra stay aligned.
 */
public interface GhostTwin {
	WaveToSpectrum[] getTwins();
}
