/*
 * No-op device used in no-device mode: setup, playback and capture do nothing, so played samples
 * are discarded and capture arrays are left unchanged. It prefers two 512-frame buffers and no
 * realtime priority.
 */
package org.welrano.decklight.audio.device;

public class DummyAudioDevice implements AudioDevice {
	@Override
	public void setup(int recordDeviceNum, int nbRecordChans, int playDeviceNum, int nbPlayChans, int rate, int nbFrames, int nbBuffers)
			throws AudioException {

	}

	@Override
	public void recordBuffer(float[] samples, int offset, int count) throws AudioException {

	}

	@Override
	public void playBuffer(float[] samples, int offset, int count) throws AudioException {
	}

	@Override
	public int preferredFrameSize() {
		return 512;
	}

	@Override
	public int preferredNumberOfBuffers() {
		return 2;
	}

	@Override
	public boolean prefersRealTime() {
		return false;
	}

}
