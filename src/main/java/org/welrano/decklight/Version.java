/*
 * Holds the engine's name and version and builds a display string that adds the running Java
 * version.
 */
package org.welrano.decklight;

/**
 * Version of the Decklight engine.
 */
public class Version {
	public static final String APP_NAME = "Decklight";
	public static final String VERSION = "4.0.0";

	public static String getFullAppString() {
		return APP_NAME + " " + VERSION + " (Java " + System.getProperty("java.version") + ")";
	}
}
