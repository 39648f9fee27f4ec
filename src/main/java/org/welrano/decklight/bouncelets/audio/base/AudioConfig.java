package org.welrano.decklight.bouncelets.audio.base;

/**
 * Server-wide sample rate and block size, set by the program that builds the graph before it
 * plays.
 */
public class AudioConfig {

	private static volatile int sampleRate = 44100;
	private static volatile PowerOf2 blockSize = PowerOf2.p512;

	public static int getSampleRate() {
		return sampleRate;
	}

	public static void setSampleRate(int rate) {
		sampleRate = rate;
	}

	/**
	 * Frames computed in each cycle.
	 */
	public static int blockSize() {
		return blockSize.intValue();
	}

	public static PowerOf2 getBlockSize() {
		return blockSize;
	}

	public static void setBlockSize(PowerOf2 size) {
		blockSize = size;
	}
}
