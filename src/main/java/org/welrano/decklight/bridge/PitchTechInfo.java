package org.welrano.decklight.bridge;

/**
 * The calls a Decklight makes back to its client.
 */
public interface PitchTechInfo {

	void playStateChanged(PlayState playState);

	void logMessage(LogMessage message);

	/**
	 * A listened port has a new value.
	 */
	void portValueChanged(int bounceletId, int portNum, boolean isOutput, Object value);
}
