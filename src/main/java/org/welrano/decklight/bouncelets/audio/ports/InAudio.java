package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.ports.InputPort;

/**
 * Audio input; null until a connected output has computed a block.
 */
public class InAudio extends InputPort<WaveData> {

	public InAudio(String name, String description) {
		super(WaveData.class, name, description, null);
	}
}
