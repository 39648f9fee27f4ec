package org.welrano.decklight.server;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * A connection made for a client, holding the server ports it joins so that it can be undone.
 */
@SuppressWarnings("rawtypes")
public class ConnectionImpl {

	private final BounceletBase src;
	private final OutputPort srcPort;
	private final BounceletBase dst;
	private final InputPort dstPort;

	public ConnectionImpl(BounceletBase src, OutputPort<?> srcPort, BounceletBase dst, InputPort<?> dstPort) {
		this.src = src;
		this.srcPort = srcPort;
		this.dst = dst;
		this.dstPort = dstPort;
	}

	public OutputPort getSrcPort() {
		return srcPort;
	}

	public InputPort getDstPort() {
		return dstPort;
	}

	@Override
	public String toString() {
		return src + ":" + srcPort.getName() + " -> " + dst + ":" + dstPort.getName();
	}
}
