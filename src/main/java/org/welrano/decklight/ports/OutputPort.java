package org.welrano.decklight.ports;

import org.welrano.decklight.Port;

/**
 * A port a bouncelet writes its results into; connected input ports read them.
 *
 * @param <E> type of the values the port carries
 */
public class OutputPort<E> extends Port<E> {

	private volatile E value;
	private volatile long version = 0;

	public OutputPort(Class<E> dataType, String name, String description) {
		super(dataType, name, description);
	}

	/**
	 * Sets a new value; connected inputs see it as modified.
	 */
	public void write(E value) {
		this.value = value;
		version++;
	}

	public E read() {
		return value;
	}

	/**
	 * Counts the values written, so that a reader can tell a new one.
	 */
	public long getVersion() {
		return version;
	}
}
