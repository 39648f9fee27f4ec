/*
 * Adds an input port's default, minimum and maximum values to the shared port info in PortImpl,
 * passing each one straight through.
 */
package org.welrano.decklight.server;

import org.welrano.decklight.bridge.BounceletInfo;
import org.welrano.decklight.bridge.InputPortInfo;
import org.welrano.decklight.ports.InputPort;

public class InputPortImpl extends PortImpl implements InputPortInfo {

	private final InputPort<?> inputPort;

	public InputPortImpl(BounceletInfo bouncelet, InputPort<?> inputPort,
			int portNum) {
		super(bouncelet, inputPort, portNum);
		this.inputPort = inputPort;
	}

	/**
	 * Package-private access to the wrapped input port for other classes in this package.
	 */
	InputPort<?> getTarget() {
		return inputPort;
	}

	@Override
	public Object getDefaultValue() {
		return inputPort.getDefaultValue();
	}

	@Override
	public Object getMinValue() {
		return inputPort.getMinValue();
	}

	@Override
	public Object getMaxValue() {
		return inputPort.getMaxValue();
	}
}
