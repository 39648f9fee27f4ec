package org.welrano.decklight.bouncelets.audio.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Spectral envelopes, one per spectrum frame of a cycle, on the bins of those spectra.
 */
public class ShapeData {

	public int nbChannels;
	/** Frames of the analysis window the spectra were made with. */
	public int windowSize;
	/** One item per frame, one array per channel: the envelope's magnitude in bins 0 to size / 2. */
	public final List<float[][]> frames = new ArrayList<float[][]>();
}
