package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.ports.OutputPort;

/**
 * Audio output: a bouncelet prepares the block it is about to compute, then fills it.
 */
public class OutAudio extends OutputPort<WaveData> {

	public OutAudio(String name, String description) {
		super(WaveData.class, name, description);
	}

	/**
	 * Makes this cycle's block, reusing the last one when its sizes match, and sets it as the new
	 * value. The caller fills every frame.
	 */
	public void prepare(int nbChannels, int nbFrames, WindowInfo window) {
		WaveData wave = read();
		if (wave == null || wave.nbChannels != nbChannels || wave.nbFrames != nbFrames) {
			wave = new WaveData(nbChannels, nbFrames, window);
		}
		wave.window = window;
		wave.latency = 0;
		write(wave);
	}

	public WaveData get() {
		return read();
	}
}
