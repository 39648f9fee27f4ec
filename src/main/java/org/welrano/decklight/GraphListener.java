package org.welrano.decklight;

import org.welrano.utils.Severity;

/**
 * Told of the graph server's messages and of the port values it was asked to report.
 */
public interface GraphListener {

	void portValueChanged(int bounceletId, int portNum, boolean output, Object value);

	/**
	 * @param source the bouncelet or port the message is about, or the server
	 */
	void logMessage(GraphErrorType errorType, Severity severity, String message, Object source);
}
