package org.welrano.decklight.bridge;

/**
 * Play state as clients see it; sent as its ordinal.
 */
public enum PlayState {
	STOP, PAUSE, PLAY
}
