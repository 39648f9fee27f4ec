package org.welrano.decklight;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;
import org.welrano.utils.Log;
import org.welrano.utils.Severity;

/**
 * A leaf of the graph. Its ports are its public InputPort and OutputPort fields, in the order
 * they are declared (those of a superclass first). The server calls {@link #cycle()} once a
 * block, after the bouncelets feeding its inputs.
 */
public abstract class Bouncelet extends BounceletBase {

	private List<InputPort<?>> inputPorts;
	private List<OutputPort<?>> outputPorts;
	private final List<Object[]> scheduled = new LinkedList<Object[]>();
	Decklight server;

	public Bouncelet(String name, String description) {
		super(name, description);
	}

	/**
	 * Computes one block: reads the inputs, writes the outputs.
	 */
	public abstract void cycle();

	/**
	 * Releases what the bouncelet holds; called when it leaves the server.
	 */
	public void dispose() {
	}

	/**
	 * True for a bouncelet that brings signal into the graph from outside.
	 */
	public boolean isSource() {
		return false;
	}

	/**
	 * The server time, in frames, of the block being computed.
	 */
	public long getTime() {
		Decklight server = this.server;
		return server == null ? 0 : server.getTime();
	}

	/**
	 * Reports a message, formatted with {@link MessageFormat} ("{0}"), to the server's
	 * GraphListeners with this bouncelet as its source.
	 */
	public void log(GraphErrorType errorType, Severity severity, String pattern, Object... args) {
		String message = MessageFormat.format(pattern, args);
		Decklight server = this.server;
		if (server == null) {
			Log.log(severity, "{0}", message);
		} else {
			server.fireLogMessage(errorType, severity, message, this);
		}
	}

	/**
	 * Writes the value into the port on the server thread, before the next cycle.
	 */
	public <T> void scheduleSetPortValue(InputPort<T> port, T value) {
		synchronized (scheduled) {
			scheduled.add(new Object[] { port, value });
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	void applyScheduled() {
		synchronized (scheduled) {
			while (!scheduled.isEmpty()) {
				Object[] item = scheduled.remove(0);
				((InputPort) item[0]).write(item[1]);
			}
		}
	}

	@Override
	public synchronized List<InputPort<?>> getInputPorts() {
		if (inputPorts == null) {
			findPorts();
		}
		return inputPorts;
	}

	@Override
	public synchronized List<OutputPort<?>> getOutputPorts() {
		if (outputPorts == null) {
			findPorts();
		}
		return outputPorts;
	}

	private void findPorts() {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (Class<?> c = getClass(); c != Bouncelet.class; c = c.getSuperclass()) {
			classes.add(0, c);
		}
		List<InputPort<?>> inputs = new ArrayList<InputPort<?>>();
		List<OutputPort<?>> outputs = new ArrayList<OutputPort<?>>();
		for (Class<?> c : classes) {
			for (Field field : c.getDeclaredFields()) {
				if (!Modifier.isPublic(field.getModifiers()) || Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				Object value;
				try {
					field.setAccessible(true);
					value = field.get(this);
				} catch (IllegalAccessException ex) {
					continue;
				}
				if (value instanceof InputPort) {
					inputs.add((InputPort<?>) value);
					((Port<?>) value).setBouncelet(this);
				} else if (value instanceof OutputPort) {
					outputs.add((OutputPort<?>) value);
					((Port<?>) value).setBouncelet(this);
				}
			}
		}
		inputPorts = Collections.unmodifiableList(inputs);
		outputPorts = Collections.unmodifiableList(outputs);
	}

	@Override
	public BounceletBase[] getParts() {
		return new BounceletBase[] { this };
	}
}
