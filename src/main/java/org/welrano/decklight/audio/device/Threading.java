package org.welrano.decklight.audio.device;

/**
 * Priority of the audio thread. Raises the calling thread to the highest Java priority, which is
 * what can be had without the native library.
 */
public class Threading {

	/**
	 * @return 0 on success
	 */
	public static int enterRealtime() {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		return 0;
	}

	/**
	 * @return 0 on success
	 */
	public static int leaveRealtime() {
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		return 0;
	}
}
