package org.welrano.decklight.bouncelets.audio.base;

import java.util.ArrayList;
import java.util.List;

/**
 * The spectral frames completed in one cycle (none, one or more), with the window size and
 * overlap they were made with.
 */
public class SpectrumData {

	public int nbChannels;
	/** Frames of the analysis window. */
	public int windowSize;
	/** Windows per window length: the hop is windowSize / overlap frames. */
	public int overlap;
	public WindowType windowType;
	/** Frames the path that made these spectra has delayed the signal by. */
	public int latency;
	/**
	 * One item per frame, one array per channel: the FFT of the windowed frame, real and
	 * imaginary parts interleaved.
	 */
	public final List<float[][]> frames = new ArrayList<float[][]>();

	/**
	 * Takes the sizes, the window and the latency of the spectrum this one is made from.
	 */
	public void copySizes(SpectrumData from) {
		nbChannels = from.nbChannels;
		windowSize = from.windowSize;
		overlap = from.overlap;
		windowType = from.windowType;
		latency = from.latency;
	}
}
