package org.welrano.decklight.play;

/**
 * Told when the server's play state changes.
 */
public interface PlayStateChangeListener {
	void playStateChanged(PlayState newState, long when);
}
