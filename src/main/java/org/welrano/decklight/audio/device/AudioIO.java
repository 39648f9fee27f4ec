/*
 * Singleton that shares one audio device between playback and capture. Each request records its
 * channel count plus the shared frame count, buffer count and rate, and the first play or record
 * call then configures the device lazily. The native RtAudio device is tried first unless system
 * properties force JavaSound or no-device mode, with JavaSound or a dummy device as the fallback.
 * Once both directions are released, the device is closed, thread priority is restored and the
 * device is discarded. The listener runs whenever the device is set up, replaced or closed.
 */
package org.welrano.decklight.audio.device;

import org.welrano.utils.Log;
import org.welrano.utils.Severity;

/**
 * Manages the audio devices and configures them.
 */
public class AudioIO {

	private int playDeviceNum = 0;
	private int nbPlayChans = 0;
	private int recordDeviceNum = 0;
	private int nbRecordChans = 0;
	private int rate = 0;
	private int nbFrames = 0;
	private int nbBuffers = 0;

	private AudioDevice device = null;
	private boolean isInitialized = false;

	private boolean isRealtimeEnabled = true;

	private boolean isJavaSoundForced = false;
	private boolean isNoDeviceMode = false;
	private boolean autoFallbackMode = false;
	private float[] buffer = null;

	private Runnable listener;

	private static AudioIO instance = null;

	/**
	 * Properties are read once here. Only the strings false or true, in any case, change the
	 * defaults.
	 */
	private AudioIO() {
		String rt = System.getProperty("Realtime");
		if (rt != null && rt.equalsIgnoreCase("false")) {
			isRealtimeEnabled = false;
		}

		String js = System.getProperty("JavaSound");
		if (js != null && js.equalsIgnoreCase("true")) {
			isJavaSoundForced = true;
		}

		String nio = System.getProperty("NoAudioIO");
		if (nio != null && nio.equalsIgnoreCase("true")) {
			isNoDeviceMode = true;
		}
	}

	/**
	 * Synchronized so concurrent first calls share one object.
	 */
	public static synchronized AudioIO instance() {
		if (instance == null) {
			instance = new AudioIO();
		}
		return instance;
	}

	public void setAutoFallbackMode(boolean value) {
		autoFallbackMode = value;
	}

	public Runnable getListener() {
		return listener;
	}

	public void setListener(Runnable listener) {
		this.listener = listener;
	}

	/**
	 * Returns null unless a device exists and at least one direction has channels. Known device
	 * types get fixed labels and others get their simple class name.
	 */
	public String getDeviceName() {
		if (device == null) {
			return null;
		}
		if (!isPlaying() && !isRecording()) {
			return null;
		}

		if (device instanceof DummyAudioDevice) {
			return "Dummy";
		} else if (device instanceof JavaSoundDevice) {
			return "JavaSound";
		} else if (device instanceof RtAudioDevice) {
			return "RtAudio";
		}
		return device.getClass().getSimpleName();
	}

	/**
	 * Creates a device only if none exists. A missing native library or class leaves device null,
	 * so JavaSound, or the dummy device in no-device mode, is used instead. isInitialized is
	 * cleared on every call, so the next play or record reruns setup.
	 */
	private AudioDevice getDevice() {
		if (!isJavaSoundForced && !isNoDeviceMode) {
			try {
				if (device == null) {
					device = new RtAudioDevice();
				}
			} catch (UnsatisfiedLinkError err) {
				Log.warning("Cannot open the native low-latency audio I/O library (Pyrotechnix). Using JavaSound instead.");
				if (Log.getLoggedMinSeverity().equals(Severity.Debug)) {
					err.printStackTrace();
				}
			} catch (NoClassDefFoundError e) {
				// Native device unavailable: fall back below
			}
		}
		if (device == null) {
			if (isNoDeviceMode) {
				device = new DummyAudioDevice();
			} else {
				device = new JavaSoundDevice();
			}
		}
		isInitialized = false;
		return device;
	}

	/**
	 * Unlike getDevice, leaves isInitialized untouched when a device already exists, so querying
	 * preferences does not force a new setup.
	 */
	private AudioDevice getDevice0() {
		if (device != null) {
			return device;
		}
		return getDevice();
	}

	public int preferredFrameSize() {
		return getDevice0().preferredFrameSize();
	}

	public int preferredNumberOfBuffers() {
		return getDevice0().preferredNumberOfBuffers();
	}

	/**
	 * Acts only once neither direction has channels. It resets the shared frame, buffer and rate
	 * values and sends an all-zero setup so the device closes its lines. It then restores thread
	 * priority and drops the device so the next request chooses one anew.
	 */
	private void flush() {
		if (nbPlayChans == 0 && nbRecordChans == 0) {
			nbFrames = 0;
			nbBuffers = 0;
			rate = 0;
			if (device != null) {
				try {
					device.setup(0, 0, 0, 0, 0, 0, 0);
				} catch (AudioException ex) {
					ex.printStackTrace();
					Log.error("Failed to close audio device: {0}", ex.getMessage());
				}
				if (isRealtimeEnabled && device.prefersRealTime()) {
					int res = Threading.leaveRealtime();
					if (res == 0) {
						Log.info("Leaving realtime priority");
					} else {
						Log.warning("Failed to leave realtime priority");
					}
				} else {
					Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				}

				device = null;
				if (listener != null) {
					listener.run();
				}

				// Force GC
				System.gc();
			}
		}
	}

	/**
	 * Can only turn JavaSound forcing on. If the property is no longer true, an earlier forced
	 * state stays in place.
	 */
	public void reset() {
		String js = System.getProperty("JavaSound");
		if (js != null && js.equalsIgnoreCase("true")) {
			isJavaSoundForced = true;
		}
	}

	public boolean isRecording() {
		if (nbRecordChans > 0) {
			return true;
		}
		return false;
	}

	public boolean isPlaying() {
		if (nbPlayChans > 0) {
			return true;
		}
		return false;
	}

	public void requestPlayBack(int deviceNum, int nbChans, int rate,
			int nbFrames, int nbBuffers) throws AudioException {

		// A second playback request while playback is active is ignored, even with different
		// parameters.
		if (nbPlayChans > 0) {
			return;
		}

		// Frame count, buffer count and rate are shared with capture, and zero means unset, so the
		// first request fixes them. For example, capture at 48000 followed by playback at 44100
		// throws.
		if (this.nbFrames != 0 && this.nbFrames != nbFrames) {
			throw new AudioException("Capture buffer size {0} != Playback buffer size {1}", this.nbFrames, nbFrames);
		}
		if (this.nbBuffers != 0 && this.nbBuffers != nbBuffers) {
			throw new AudioException("Capture buffers {0} != Playback buffers {1}", this.nbBuffers, nbBuffers);
		}
		if (this.rate != 0 && this.rate != rate) {
			throw new AudioException("Capture rate {0} != Playback rate {1}", this.rate, rate);
		}

		playDeviceNum = deviceNum;
		nbPlayChans = nbChans;
		this.nbFrames = nbFrames;
		this.nbBuffers = nbBuffers;
		this.rate = rate;

		Log.debug("Request playback {0} {1} {2} {3}", deviceNum, nbChans, rate, nbFrames);
		// Reselecting the device clears isInitialized, so the next play or record reconfigures it
		// with both directions' settings.
		if (getDevice() == null) {
			throw new AudioException("Cannot open audio playback {0} {1} {2}", nbChans, rate, nbFrames);
		}
	}

	public void requestCapture(int deviceNum, int nbChans, int rate,
			int nbFrames, int nbBuffers) throws AudioException {

		if (nbRecordChans > 0) {
			return;
		}

		if (this.nbFrames != 0 && this.nbFrames != nbFrames) {
			throw new AudioException("Capture buffer size {1} != Playback buffer size {0}", this.nbFrames, nbFrames);
		}
		if (this.nbBuffers != 0 && this.nbBuffers != nbBuffers) {
			throw new AudioException("Capture buffers {1} != Playback buffers {0}", this.nbBuffers, nbBuffers);
		}
		if (this.rate != 0 && this.rate != rate) {
			throw new AudioException("Capture rate {1} != Playback rate {0}", this.rate, rate);
		}

		recordDeviceNum = deviceNum;
		nbRecordChans = nbChans;
		this.nbFrames = nbFrames;
		this.nbBuffers = nbBuffers;
		this.rate = rate;

		Log.debug("Request capture {0} {1} {2} {3}", deviceNum, nbChans, rate, nbFrames);
		if (getDevice() == null) {
			throw new AudioException("Cannot open audio capture {0} {1} {2}", nbChans, rate, nbFrames);
		}
	}

	/**
	 * Raises thread priority before opening the device: native realtime scheduling when enabled
	 * and preferred by the device, otherwise maximum Java priority.
	 */
	private void setup() throws AudioException {
		if (nbRecordChans != 0 || nbPlayChans != 0) {
			if (isRealtimeEnabled && device.prefersRealTime()) {
				int res = Threading.enterRealtime();
				if (res == 0) {
					Log.info("Entering realtime priority");
				} else {
					Log.warning("Failed to enter realtime priority");
				}
			} else {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			}
		}

		try {
			device.setup(recordDeviceNum, nbRecordChans,
					playDeviceNum, nbPlayChans,
					rate, nbFrames, nbBuffers);
		} catch (AudioException ex) {
			ex.printStackTrace();

			// On failure realtime priority is dropped. With auto fallback on and a device other
			// than JavaSound, setup is retried once with JavaSound and JavaSound is forced for
			// later choices. Otherwise the exception is rethrown.
			if (device.prefersRealTime()) {
				Threading.leaveRealtime();
			}

			if (autoFallbackMode && !(device instanceof JavaSoundDevice)) {
				device = new JavaSoundDevice();
				setup();
				isJavaSoundForced = true;

				if (listener != null) {
					listener.run();
				}
				return;
			}

			throw ex;
		}

		// Scratch buffer for interleaving, sized as nbFrames times the larger channel count. For
		// example, 512 frames with 2 play channels gives 1024 floats.
		buffer = new float[nbFrames * Math.max(nbPlayChans, nbRecordChans)];
		isInitialized = true;

		if (listener != null) {
			listener.run();
		}
	}

	public void record(float[] samples, int offset, int count) throws AudioException {
		if (!isInitialized) {
			setup();
		}
		device.recordBuffer(samples, offset, count);
	}

	public void play(float[] samples, int offset, int count) throws AudioException {
		if (!isInitialized) {
			setup();
		}
		device.playBuffer(samples, offset, count);
	}

	/**
	 * Interleaves per-channel arrays so that sample i of channel c lands at i*nbPlayChans+c. With
	 * 2 channels, samples[1][3] goes to index 7. count must not exceed nbFrames.
	 */
	public void play(float[][] samples, int count) throws AudioException {
		if (!isInitialized) {
			setup();
		}

		for (int chan = 0; chan < nbPlayChans; chan++) {
			for (int i = 0; i < count; i++) {
				buffer[i * nbPlayChans + chan] = samples[chan][i];
			}
		}
		device.playBuffer(buffer, 0, count * nbPlayChans);
	}

	/**
	 * Clears the playback channel count first, so flush closes the device only if capture is also
	 * released.
	 */
	public void releasePlayBack() {
		playDeviceNum = 0;
		nbPlayChans = 0;
		flush();
	}

	public void releaseCapture() {
		recordDeviceNum = 0;
		nbRecordChans = 0;
		flush();
	}
}
