package org.welrano.osc;

import java.net.SocketAddress;

/**
 * Takes the messages under the address prefix it is installed for in an {@link OSCPeer}.
 */
public interface IOSCHandler {

	/**
	 * Handles one message, on the transport's thread.
	 *
	 * @param peer who sent it
	 * @param address the address split at '/': "/Decklight4/commit" is {"", "Decklight4", "commit"}
	 * @param addrIdx index in address of the first part after the handler's prefix
	 * @param typeString the type tags of the arguments, without the leading ','
	 * @param timestamp the OSC time tag of the bundle holding the message, 1 (at once) for a lone
	 *        message
	 * @return the arguments of the reply sent back to the peer, or null for no reply
	 */
	Object[] handle(SocketAddress peer, String[] address, int addrIdx, StringBuilder typeString, long timestamp,
			Object... args) throws OSCException;
}
