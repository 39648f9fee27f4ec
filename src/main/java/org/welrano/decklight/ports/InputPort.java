package org.welrano.decklight.ports;

import org.welrano.decklight.Port;

/**
 * A port a bouncelet reads. It gives the value of the output port it is connected to, else its
 * own value: the default, or what was last written to it.
 *
 * @param <E> type of the values the port carries
 */
public class InputPort<E> extends Port<E> {

	private final boolean isSpeedModifier;
	private final E defaultValue;
	private volatile E value;
	private volatile OutputPort<? extends E> source;
	private boolean modified = true;
	private long seenVersion = -1;

	/**
	 * @param isSpeedModifier true for a port whose value changes the speed of what is played
	 */
	public InputPort(boolean isSpeedModifier, Class<E> dataType, String name, String description, E defaultValue) {
		super(dataType, name, description);
		this.isSpeedModifier = isSpeedModifier;
		this.defaultValue = defaultValue;
		this.value = defaultValue;
	}

	public InputPort(Class<E> dataType, String name, String description, E defaultValue) {
		this(false, dataType, name, description, defaultValue);
	}

	public boolean isSpeedModifier() {
		return isSpeedModifier;
	}

	/**
	 * Sets the port's own value, which is read while the port is not connected.
	 */
	public void write(E data) {
		value = data;
		modified = true;
	}

	/**
	 * The connected output's value when it has one, else the port's own value.
	 */
	public E read() {
		OutputPort<? extends E> source = this.source;
		if (source != null) {
			E result = source.read();
			if (result != null) {
				return result;
			}
		}
		return value;
	}

	/**
	 * The port's own value, whatever the port is connected to.
	 */
	public E peek() {
		return value;
	}

	/**
	 * True once after each new value: a write, a new value of the connected output, or a change
	 * of connection.
	 */
	public synchronized boolean isModified() {
		boolean result = modified;
		OutputPort<? extends E> source = this.source;
		if (source != null) {
			long version = source.getVersion();
			result = result || version != seenVersion;
			seenVersion = version;
		}
		modified = false;
		return result;
	}

	public boolean isConnected() {
		return source != null;
	}

	public OutputPort<? extends E> getSource() {
		return source;
	}

	public synchronized void connect(OutputPort<? extends E> output) {
		source = output;
		modified = true;
	}

	public synchronized void disconnect() {
		source = null;
		modified = true;
	}

	public E getDefaultValue() {
		return defaultValue;
	}

	/**
	 * The lowest value a control should offer, or null for none.
	 */
	public E getMinValue() {
		return null;
	}

	public E getMaxValue() {
		return null;
	}
}
