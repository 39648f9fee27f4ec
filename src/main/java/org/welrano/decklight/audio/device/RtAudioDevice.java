/*
 * Wraps a native RtAudio instance and turns its status codes into AudioException, where -2 means
 * unsupported or invalid arguments and -1 means an I/O error. A shutdown hook terminates the
 * native instance and nulls it under the object lock, so later buffer calls report the device as
 * closed instead of using it. The device asks for realtime priority and prefers three 1024-frame
 * buffers.
 */
package org.welrano.decklight.audio.device;

/**
 * A class that encapsulates the native {@link RtAudio} class instance.
 */
public class RtAudioDevice implements AudioDevice {
	private RtAudio device = new RtAudio();

	public RtAudioDevice() {
		// Terminate the native device on shutdown.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				// Uses the same monitor as setup and the buffer methods, so termination cannot
				// overlap an in-progress transfer.
				synchronized (RtAudioDevice.this) {
					if (device != null) {
						device.terminate();
						device = null;
					}
				}
			}
		});
	}

	@Override
	public synchronized void setup(int recordDeviceNum, int nbRecordChans,
			int playDeviceNum, int nbPlayChans, int rate, int nbFrames,
			int nbBuffers) throws AudioException {

		int result = device.setup(recordDeviceNum, nbRecordChans,
				playDeviceNum, nbPlayChans, rate, nbFrames, nbBuffers);

		if (result == -2) {
			throw new AudioException("Audio parameters are not supported or are different between capture and playback");
		}

		if (result == -1) {
			throw new AudioException("I/O Error");
		}
	}

	@Override
	public synchronized void playBuffer(float[] samples, int offset, int count) throws AudioException {
		if (device == null) {
			throw new AudioException("Device closed");
		}

		int result = device.playBuffer(samples, offset, count);
		if (result == -2) {
			throw new AudioException("Invalid arguments");
		}

		if (result == -1) {
			throw new AudioException("I/O Error");
		}
	}

	@Override
	public synchronized void recordBuffer(float[] samples, int offset, int count) throws AudioException {
		if (device == null) {
			throw new AudioException("Device closed");
		}

		int result = device.recordBuffer(samples, offset, count);
		if (result == -2) {
			throw new AudioException("Invalid arguments");
		}

		if (result == -1) {
			throw new AudioException("I/O Error");
		}
	}

	@Override
	public boolean prefersRealTime() {
		return true;
	}

	@Override
	public int preferredFrameSize() {
		return 1024;
	}

	@Override
	public int preferredNumberOfBuffers() {
		return 3;
	}
}
