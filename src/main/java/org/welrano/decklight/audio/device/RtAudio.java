package org.welrano.decklight.audio.device;

import java.io.IOException;

import org.welrano.utils.LibraryLoader;

/**
 * Java face of the native low-latency sound card library "Pyrotechnix", loaded from the
 * native/ folder beside the program's jar. That library is a device driver that this project
 * does not hold: loading it fails with an UnsatisfiedLinkError, and AudioIO then falls back to
 * JavaSound.
 */
public class RtAudio {

	static {
		try {
			LibraryLoader.loadLibrary(RtAudio.class, "Pyrotechnix");
		} catch (IOException ex) {
			throw new UnsatisfiedLinkError(ex.getMessage());
		}
	}

	/**
	 * @return -2 for unsupported parameters, -1 for an I/O error
	 */
	public native int setup(int recordDeviceNum, int nbRecordChans, int playDeviceNum, int nbPlayChans, int rate, int nbFrames,
			int nbBuffers);

	public native int playBuffer(float[] samples, int offset, int count);

	public native int recordBuffer(float[] samples, int offset, int count);

	public native void terminate();
}
