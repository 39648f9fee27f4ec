package org.welrano.osc;

/**
 * A message that cannot be handled; it goes back to the sender as an error reply naming the error.
 */
public class OSCException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Why a message failed. */
	public enum Error {
		/** no such command */
		undefined,
		/** an argument of the wrong type */
		mismatch,
		/** too few arguments */
		missing,
		/** a broken packet or a missing value */
		corrupt,
		/** the command could not be done */
		failed,
		/** a value the command cannot take */
		infeasable
	}

	private final Error error;

	public OSCException(Error error) {
		super(error.name());
		this.error = error;
	}

	public Error getError() {
		return error;
	}
}
