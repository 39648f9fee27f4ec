package org.welrano.decklight.bouncelets.music;

/**
 * The factor a note's frequency is multiplied by over its life, in seconds from its onset.
 */
public interface FmCurve {

	/**
	 * @param noteOff time of the release, -1 while the note is held
	 */
	double getRatio(double noteOff, double time);
}
