package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;

/**
 * The analyses of the sharp converters, each named for the job it suits. Every mode analyses
 * with a Hann window that fills the FFT (no zero padding: the bins stay those of the window,
 * and an effect that wants a finer grid, like PitchShiftOcean, pads the frames itself);
 * SharpToWave synthesizes with the mode's synthesis window.
 */
public enum HqxMode {
	/**
	 * Shifts by up to about a factor two, as PitchBox's vocoder does: window 4096, overlap 4
	 * (hop 1024, one block of its PitchShift), Hann synthesis. The long window resolves low
	 * notes, at a latency of 3072 frames.
	 */
	DOUBLE_LOW(PowerOf2.p4096, PowerOf2.p4, WindowType.Hann),
	/**
	 * An octave up of sound slowed down by two (so twice the window of DOUBLE_OCTAVE_PS): window
	 * 2048, overlap 32 (hop 64), HannShrink16 synthesis.
	 */
	DOUBLE_OCTAVE_TS(PowerOf2.p2048, PowerOf2.p32, WindowType.HannShrink16),
	/**
	 * An octave up of sound at its own speed, OctaveShifter's analysis: window 1024, overlap 32
	 * (hop 32), HannShrink16 synthesis, which keeps the middle of each frame, where an octave
	 * shift keeps its level.
	 */
	DOUBLE_OCTAVE_PS(PowerOf2.p1024, PowerOf2.p32, WindowType.HannShrink16);

	private final PowerOf2 windowSize;
	private final PowerOf2 overlap;
	private final WindowType synthesisWindow;

	private HqxMode(PowerOf2 windowSize, PowerOf2 overlap, WindowType synthesisWindow) {
		this.windowSize = windowSize;
		this.overlap = overlap;
		this.synthesisWindow = synthesisWindow;
	}

	public PowerOf2 getWindowSize() {
		return windowSize;
	}

	public PowerOf2 getOverlap() {
		return overlap;
	}

	public WindowType getSynthesisWindow() {
		return synthesisWindow;
	}

	/**
	 * The synthesis window of the mode whose analysis has this window size and overlap; Hann
	 * when none has.
	 */
	public static WindowType synthesisWindow(int windowSize, int overlap) {
		for (HqxMode mode : values()) {
			if (mode.windowSize.intValue() == windowSize && mode.overlap.intValue() == overlap) {
				return mode.synthesisWindow;
			}
		}
		return WindowType.Hann;
	}
}
