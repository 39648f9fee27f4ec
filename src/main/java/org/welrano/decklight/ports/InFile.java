package org.welrano.decklight.ports;

import java.net.URL;

/**
 * A file or URL input, none by default.
 */
public class InFile extends InputPort<URL> {

	public InFile(String name, String description) {
		super(URL.class, name, description, null);
	}
}
