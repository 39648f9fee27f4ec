package org.welrano.decklight.bouncelets.audio.base;

/**
 * One block of audio: one array of frames per channel.
 */
public class WaveData {

	public final int nbChannels;
	public final int nbFrames;
	public final float[][] data;
	public WindowInfo window;
	/**
	 * Frames the path that made this block has delayed the signal by.
	 */
	public int latency;

	public WaveData(int nbChannels, int nbFrames, WindowInfo window) {
		this.nbChannels = nbChannels;
		this.nbFrames = nbFrames;
		this.data = new float[nbChannels][nbFrames];
		this.window = window;
	}
}
