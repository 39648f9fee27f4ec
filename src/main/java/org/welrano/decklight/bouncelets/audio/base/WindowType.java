package org.welrano.decklight.bouncelets.audio.base;

/**
 * Windows of spectral analysis and synthesis.
 */
public enum WindowType {
	Hann, HannShrink16
}
