/*
 * The output-port form of PortImpl: it passes the bouncelet, server port and index on unchanged
 * and adds only the OutputPortInfo type.
 */
package org.welrano.decklight.server;

import org.welrano.decklight.bridge.BounceletInfo;
import org.welrano.decklight.bridge.OutputPortInfo;
import org.welrano.decklight.ports.OutputPort;

/**
 * Bridge view of one output port.
 */
public class OutputPortImpl extends PortImpl implements OutputPortInfo {

	public OutputPortImpl(BounceletInfo bouncelet, OutputPort<?> outputPort, int portNum) {
		super(bouncelet, outputPort, portNum);
	}
}
