/*
 * Sends and receives OSC packets over one UDP socket, one packet per datagram. The constructor
 * binds the socket. start() stores the receiver and runs the receive loop on a thread of its own.
 * That loop hands each datagram's sender and bytes to the receiver until close() closes the
 * socket.
 */
package org.welrano.osc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;

/**
 * OSC over UDP, one packet a datagram. Binds every interface, or the address of the system
 * property "osc.host" when set; port 0 takes a free port.
 */
public class OSCTransportUDP implements IOSCTransport, Runnable {

	private final DatagramSocket socket;
	/**
	 * Set by start() before the thread starts, so the loop sees it.
	 */
	private Receiver receiver;

	public OSCTransportUDP(int port) throws IOException {
		socket = new DatagramSocket(bindAddress(port));
	}

	static InetSocketAddress bindAddress(int port) {
		String host = System.getProperty("osc.host");
		return host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
	}

	@Override
	public void start(Receiver receiver) {
		this.receiver = receiver;
		new Thread(this, "OSC UDP " + socket.getLocalPort()).start();
	}

	@Override
	public void run() {
		// 65536 bytes is more than any UDP payload, so no datagram is cut short.
		byte[] buffer = new byte[65536];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException ex) {
				// A receive error, including the one close() causes, only re-checks isClosed().
				continue;
			}
			// Copied because the buffer is reused for the next datagram: a 20-byte datagram gives
			// a 20-byte array.
			receiver.received(packet.getSocketAddress(), Arrays.copyOf(buffer, packet.getLength()));
		}
	}

	@Override
	public void send(SocketAddress peer, byte[] packet) throws IOException {
		socket.send(new DatagramPacket(packet, packet.length, peer));
	}

	@Override
	public void close() {
		socket.close();
	}
}
