package org.welrano.pitchbox;

import java.io.File;

/**
 * What the source row and the settings dialog ask of the part that runs the engine.
 */
public interface Controller {

	/**
	 * Builds the engine anew with the current source and settings.
	 */
	void rebuild();

	/**
	 * Releases the engine, keeping the effect for rebuild or resume.
	 */
	void suspend();

	void resume();

	/**
	 * Peak level of the recorded input, in dB (0 is full scale).
	 */
	float getRecordLevel();

	void setAudioInActive(boolean isAudioInActive);

	/**
	 * @param file the music file to play, or null for none
	 */
	void setFile(File file);

	File getFile();
}
