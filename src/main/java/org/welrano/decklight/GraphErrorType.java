package org.welrano.decklight;

/**
 * Kind of a message reported by the graph server.
 */
public enum GraphErrorType {
	Information, ServerError, DeviceError
}
