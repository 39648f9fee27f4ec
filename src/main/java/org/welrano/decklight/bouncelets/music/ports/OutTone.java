package org.welrano.decklight.bouncelets.music.ports;

import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.ports.OutputPort;

/**
 * Tone output: a Tone object, written again only when it changes.
 */
public class OutTone extends OutputPort<Tone> {

	public OutTone(String name, String description) {
		super(Tone.class, name, description);
	}
}
