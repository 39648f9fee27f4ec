package org.welrano.decklight.bridge;

/**
 * How a control shows a port's range.
 */
public enum ScaleType {
	LINEAR, LOGARITHMIC
}
