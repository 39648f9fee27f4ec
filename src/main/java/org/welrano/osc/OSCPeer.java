package org.welrano.osc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One end of OSC 1.0 traffic over a transport. Each message received, alone or in a bundle,
 * goes to the handler installed for the longest prefix of its address; messages no handler takes
 * are dropped. What the handler returns goes back to the sender as "/reply" with the message's
 * address as first argument, an {@link OSCException} as "/error" with the address and the
 * error's name. Argument types: i (Integer), h (Long), f (Float), d (Double), s (String),
 * b (byte[]), T and F (Boolean), N (null).
 */
public class OSCPeer implements IOSCTransport.Receiver {

	private static final long IMMEDIATELY = 1;

	private final IOSCTransport transport;
	private final Map<String, IOSCHandler> handlers = new ConcurrentHashMap<String, IOSCHandler>();

	public OSCPeer(IOSCTransport transport) {
		this.transport = transport;
		transport.start(this);
	}

	/**
	 * Gives the messages whose address starts with the prefix's parts, such as "/Decklight4",
	 * to the handler.
	 */
	public void installHandler(String prefix, IOSCHandler handler) {
		handlers.put(prefix, handler);
	}

	public void send(SocketAddress peer, String address, Object... args) throws IOException {
		transport.send(peer, encode(address, args));
	}

	public void close() {
		transport.close();
	}

	/**
	 * The packet of one message.
	 */
	public static byte[] encode(String address, Object... args) {
		StringBuilder tags = new StringBuilder(",");
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (Object arg : args) {
			if (arg == null) {
				tags.append('N');
			} else if (arg instanceof Integer) {
				tags.append('i');
				data.writeBytes(ByteBuffer.allocate(4).putInt((Integer) arg).array());
			} else if (arg instanceof Long) {
				tags.append('h');
				data.writeBytes(ByteBuffer.allocate(8).putLong((Long) arg).array());
			} else if (arg instanceof Float) {
				tags.append('f');
				data.writeBytes(ByteBuffer.allocate(4).putFloat((Float) arg).array());
			} else if (arg instanceof Double) {
				tags.append('d');
				data.writeBytes(ByteBuffer.allocate(8).putDouble((Double) arg).array());
			} else if (arg instanceof String) {
				tags.append('s');
				data.writeBytes(padded((String) arg));
			} else if (arg instanceof Boolean) {
				tags.append((Boolean) arg ? 'T' : 'F');
			} else if (arg instanceof byte[]) {
				byte[] blob = (byte[]) arg;
				tags.append('b');
				data.writeBytes(ByteBuffer.allocate(4).putInt(blob.length).array());
				data.writeBytes(Arrays.copyOf(blob, (blob.length + 3) & ~3));
			} else {
				throw new IllegalArgumentException("No OSC type for " + arg.getClass().getName());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(padded(address));
		out.writeBytes(padded(tags.toString()));
		out.writeBytes(data.toByteArray());
		return out.toByteArray();
	}

	/** The string, its terminating zero and zeros up to a multiple of 4 bytes. */
	private static byte[] padded(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		return Arrays.copyOf(bytes, (bytes.length + 4) & ~3);
	}

	@Override
	public void received(SocketAddress peer, byte[] packet) {
		try {
			dispatch(peer, ByteBuffer.wrap(packet), IMMEDIATELY);
		} catch (RuntimeException ex) {
			reply(peer, "/error", "", OSCException.Error.corrupt.name());
		}
	}

	private void dispatch(SocketAddress peer, ByteBuffer packet, long timestamp) {
		String address = readString(packet);
		if (address.equals("#bundle")) {
			long time = packet.getLong();
			while (packet.hasRemaining()) {
				int size = packet.getInt();
				ByteBuffer element = packet.slice(packet.position(), size);
				packet.position(packet.position() + size);
				dispatch(peer, element, time);
			}
			return;
		}
		String tags = packet.hasRemaining() ? readString(packet) : ",";
		if (!tags.startsWith(",")) {
			throw new IllegalArgumentException("No type tags");
		}
		Object[] args = new Object[tags.length() - 1];
		for (int i = 0; i < args.length; i++) {
			args[i] = readArgument(tags.charAt(i + 1), packet);
		}
		handle(peer, address, new StringBuilder(tags.substring(1)), timestamp, args);
	}

	private static Object readArgument(char tag, ByteBuffer packet) {
		switch (tag) {
		case 'i':
			return packet.getInt();
		case 'h':
			return packet.getLong();
		case 'f':
			return packet.getFloat();
		case 'd':
			return packet.getDouble();
		case 's':
			return readString(packet);
		case 'b':
			byte[] blob = new byte[packet.getInt()];
			packet.get(blob);
			packet.position((packet.position() + 3) & ~3);
			return blob;
		case 'T':
			return Boolean.TRUE;
		case 'F':
			return Boolean.FALSE;
		case 'N':
			return null;
		default:
			throw new IllegalArgumentException("Unknown type tag " + tag);
		}
	}

	private static String readString(ByteBuffer packet) {
		int start = packet.position();
		while (packet.get() != 0) {
			// up to the terminating zero
		}
		String result = new String(packet.array(), packet.arrayOffset() + start, packet.position() - 1 - start,
				StandardCharsets.UTF_8);
		packet.position((packet.position() + 3) & ~3);
		return result;
	}

	private void handle(SocketAddress peer, String address, StringBuilder typeString, long timestamp, Object[] args) {
		String[] parts = address.split("/");
		IOSCHandler handler = null;
		int depth = -1;
		for (Map.Entry<String, IOSCHandler> entry : handlers.entrySet()) {
			String[] prefix = entry.getKey().split("/");
			if (prefix.length > depth && prefix.length <= parts.length
					&& Arrays.equals(prefix, 0, prefix.length, parts, 0, prefix.length)) {
				handler = entry.getValue();
				depth = prefix.length;
			}
		}
		if (handler == null) {
			return;
		}
		try {
			Object[] reply = handler.handle(peer, parts, depth, typeString, timestamp, args);
			if (reply != null) {
				Object[] replyArgs = new Object[reply.length + 1];
				replyArgs[0] = address;
				System.arraycopy(reply, 0, replyArgs, 1, reply.length);
				reply(peer, "/reply", replyArgs);
			}
		} catch (OSCException ex) {
			reply(peer, "/error", address, ex.getError().name());
		} catch (RuntimeException ex) {
			ex.printStackTrace();
			reply(peer, "/error", address, OSCException.Error.failed.name());
		}
	}

	private void reply(SocketAddress peer, String address, Object... args) {
		try {
			send(peer, address, args);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
