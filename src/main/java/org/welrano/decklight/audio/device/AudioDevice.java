package org.welrano.decklight.audio.device;

/**
 * A sound card: one capture and one playback stream of interleaved float samples.
 */
public interface AudioDevice {

	/**
	 * Opens the streams; zero channels in both directions closes the device.
	 */
	void setup(int recordDeviceNum, int nbRecordChans, int playDeviceNum, int nbPlayChans, int rate, int nbFrames, int nbBuffers)
			throws AudioException;

	/**
	 * Reads count samples (frames times record channels), blocking until they are recorded.
	 */
	void recordBuffer(float[] samples, int offset, int count) throws AudioException;

	/**
	 * Writes count samples (frames times play channels), blocking while the device is full.
	 */
	void playBuffer(float[] samples, int offset, int count) throws AudioException;

	int preferredFrameSize();

	int preferredNumberOfBuffers();

	boolean prefersRealTime();
}
