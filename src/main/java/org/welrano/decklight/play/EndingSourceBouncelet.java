package org.welrano.decklight.play;

/**
 * A source that ends; the server stops once every such source has ended.
 */
public interface EndingSourceBouncelet {

	/**
	 * @return the server time, in frames, after the last frame, or -1 while unknown
	 */
	long getEndTime();
}
