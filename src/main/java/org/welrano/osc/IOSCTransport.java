package org.welrano.osc;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * Carries whole OSC packets to and from peers.
 */
public interface IOSCTransport {

	/** Gets each packet received. */
	interface Receiver {
		void received(SocketAddress peer, byte[] packet);
	}

	/**
	 * Starts handing the packets received to the receiver, from the transport's own threads.
	 */
	void start(Receiver receiver);

	void send(SocketAddress peer, byte[] packet) throws IOException;

	void close();
}
