package org.welrano.decklight.bouncelets.music;

/**
 * The amplitude of a note over its life, in seconds from its onset.
 */
public interface AmCurve {

	/**
	 * @param noteOff time of the release, -1 while the note is held
	 */
	double getAmplitude(double noteOff, double time);
}
