package org.welrano.decklight.play;

/**
 * A bouncelet told of the server's play state changes.
 */
public interface PlayStateBouncelet {

	PlayState getPlayState();

	/**
	 * @param when the server time, in frames, at which the state applies
	 */
	void setPlayState(PlayState state, long when);

	boolean isReadyToPlay();

	boolean isStopped();
}
