package org.welrano.decklight.audio.device;

import java.text.MessageFormat;

/**
 * A sound card failure.
 */
public class AudioException extends Exception {

	private static final long serialVersionUID = -3526913040377406817L;

	/**
	 * The message is formatted with {@link MessageFormat} ("{0}").
	 */
	public AudioException(String pattern, Object... args) {
		super(MessageFormat.format(pattern, args));
	}

	public AudioException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
