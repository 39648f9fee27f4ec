/*
 * Serves OSC over TCP. start launches an accept-loop thread, and each accepted socket gets its own
 * daemon reader thread that unframes length-prefixed packets and hands them to the receiver. send
 * frames a packet for the socket it finds by remote address in the shared connection map. close
 * shuts the listener and every open socket, which makes accept and the blocked reads fail and so
 * ends the loop and the readers.
 */
package org.welrano.osc;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * OSC over TCP: accepts connections, each packet preceded by its length as a big-endian int32.
 * A peer is the remote address of its connection. Binds like {@link OSCTransportUDP}.
 */
public class OSCTransportTCPServer implements IOSCTransport, Runnable {

	private final ServerSocket serverSocket;
	/**
	 * Keyed by remote address so that send can reach the connection a message came in on; each
	 * reader removes its entry when its connection ends.
	 */
	private final Map<SocketAddress, Socket> connections = new ConcurrentHashMap<SocketAddress, Socket>();
	private Receiver receiver;

	public OSCTransportTCPServer(int port) throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.bind(OSCTransportUDP.bindAddress(port));
	}

	@Override
	public void start(Receiver receiver) {
		this.receiver = receiver;
		new Thread(this, "OSC TCP " + serverSocket.getLocalPort()).start();
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				connections.put(socket.getRemoteSocketAddress(), socket);
				Thread reader = new Thread(new Runnable() {
					@Override
					public void run() {
						read(socket);
					}
				}, "OSC TCP " + socket.getRemoteSocketAddress());
				reader.setDaemon(true);
				reader.start();
			} catch (IOException ex) {
				// closed
			}
		}
	}

	private void read(Socket socket) {
		SocketAddress peer = socket.getRemoteSocketAddress();
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				// A negative length throws NegativeArraySizeException, which is caught below as a
				// RuntimeException and drops the connection.
				byte[] packet = new byte[in.readInt()];
				in.readFully(packet);
				receiver.received(peer, packet);
			}
		} catch (IOException | RuntimeException ex) {
			// end of the connection, or a length that cannot be
		}
		connections.remove(peer);
		try {
			socket.close();
		} catch (IOException ex) {
			// closing anyway
		}
	}

	@Override
	public void send(SocketAddress peer, byte[] packet) throws IOException {
		Socket socket = connections.get(peer);
		if (socket == null) {
			throw new IOException("Not connected: " + peer);
		}
		byte[] data = ByteBuffer.allocate(4 + packet.length).putInt(packet.length).put(packet).array();
		// Locks the socket so that replies sent from different threads do not interleave their
		// length prefixes and bodies.
		synchronized (socket) {
			socket.getOutputStream().write(data);
		}
	}

	@Override
	public void close() {
		try {
			serverSocket.close();
		} catch (IOException ex) {
			// closing anyway
		}
		for (Socket socket : connections.values()) {
			try {
				socket.close();
			} catch (IOException ex) {
				// closing anyway
			}
		}
	}
}
