package org.welrano.decklight.bridge;

/**
 * The kind of values a port carries, as a client sees it.
 */
public enum DataType {
	BOOLEAN, INTEGER, DOUBLE, STRING, URL, ENUM, AUDIO, SPECTRUM, OTHER
}
