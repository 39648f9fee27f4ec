package org.welrano.decklight.bouncelets.music.ports;

import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.ports.InputPort;

/**
 * Tone input; null while nothing gives it a tone.
 */
public class InTone extends InputPort<Tone> {

	public InTone(String name, String description) {
		super(Tone.class, name, description, null);
	}
}
