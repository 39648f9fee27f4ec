/*
 * The server's play states, whose ordinals differ from the bridge PlayState's order.
 */
package org.welrano.decklight.play;

public enum PlayState {
	STOP, PLAY, PAUSE
}
