package org.welrano.decklight.macro;

import java.util.Arrays;
import java.util.List;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * A bouncelet made of leaf parts, exposing some of the parts' ports as its own.
 */
public abstract class MacroBouncelet extends BounceletBase {

	public MacroBouncelet(String name, String description) {
		super(name, description);
	}

	/**
	 * Connects the parts to each other; called when the macro is added to a server.
	 */
	public abstract void createInternalConnections(Connector connector);

	protected abstract InputPort<?>[] getMacroInputPorts();

	protected abstract OutputPort<?>[] getMacroOutputPorts();

	@Override
	public abstract BounceletBase[] getParts();

	@Override
	public List<InputPort<?>> getInputPorts() {
		return Arrays.asList(getMacroInputPorts());
	}

	@Override
	public List<OutputPort<?>> getOutputPorts() {
		return Arrays.asList(getMacroOutputPorts());
	}
}
