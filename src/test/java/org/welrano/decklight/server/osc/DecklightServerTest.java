/*
 * Runs the OSC server either inside the test on a free UDP port or as a separate java process. It
 * drives the server through Client, which sorts everything the server sends into a reply queue and
 * a callback queue. Each test sends /Decklight4/ commands and checks replies, errors and
 * asynchronous callbacks such as log messages and play-state changes. Clients and processes are
 * collected in stoppers and closed after each test. The in-process server's private peer and
 * engine are reached by reflection to close them.
 */
package org.welrano.decklight.server.osc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welrano.AudioTestUtils;
import org.welrano.decklight.Version;
import org.welrano.decklight.bridge.BounceletInfo;
import org.welrano.decklight.server.DecklightImpl;
import org.welrano.osc.IOSCHandler;
import org.welrano.osc.IOSCTransport;
import org.welrano.osc.OSCPeer;
import org.welrano.osc.OSCTransportUDP;

public class DecklightServerTest {

	/**
	 * Type names of the file reader and file writer bouncelets that the graphs below are built
	 * from.
	 */
	private static final String READER = "audio.line.file.file-reader";
	private static final String WRITER = "audio.line.file.file-writer";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DecklightServer server;
	private int port;
	/**
	 * Everything to close after each test: processes are destroyed, and clients have their peers
	 * closed.
	 */
	private final List<Object> stoppers = new ArrayList<Object>();

	/** An OSC client: replies and errors in one queue, callbacks in another. */
	static class Client implements IOSCHandler {
		/**
		 * /reply and /error messages go to replies, /PitchTech ones to callbacks; handle decides
		 * by the first address part.
		 */
		final BlockingQueue<List<Object>> replies = new LinkedBlockingQueue<List<Object>>();
		final BlockingQueue<List<Object>> callbacks = new LinkedBlockingQueue<List<Object>>();
		final IOSCTransport transport;
		final OSCPeer peer;
		final SocketAddress server;

		Client(IOSCTransport transport, SocketAddress server) {
			this.transport = transport;
			this.server = server;
			peer = new OSCPeer(transport);
			peer.installHandler("/reply", this);
			peer.installHandler("/error", this);
			peer.installHandler("/PitchTech", this);
		}

		@Override
		public Object[] handle(SocketAddress from, String[] address, int addrIdx, StringBuilder typeString,
				long timestamp, Object... args) {
			List<Object> message = new ArrayList<Object>();
			// The address parts are joined back with slashes, so a reply is recorded as /reply
			// followed by the command address and the results; call and await rely on that layout.
			message.add(String.join("/", address));
			message.addAll(Arrays.asList(args));
			(address[1].equals("PitchTech") ? callbacks : replies).add(message);
			return null;
		}

		/** Sends the command; its reply or error: address, command address, arguments. */
		List<Object> call(String command, Object... args) throws Exception {
			peer.send(server, "/Decklight4/" + command, args);
			// Waits up to 10 s. A reply belonging to another command fails the check on element 1,
			// so calls on one client must not overlap.
			List<Object> reply = replies.poll(10, TimeUnit.SECONDS);
			assertNotNull(command, reply);
			assertEquals("/Decklight4/" + command, reply.get(1));
			return reply;
		}

		/** The next callback whose text has a match of the pattern, skipping the others. */
		List<Object> await(String regex) throws InterruptedException {
			Pattern pattern = Pattern.compile(regex);
			// Polls in 100 ms steps until a 10 s deadline. Callbacks that do not match are
			// consumed and lost, so awaits must be made in the order the callbacks arrive.
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end) {
				List<Object> message = callbacks.poll(100, TimeUnit.MILLISECONDS);
				// The match runs on List.toString, which puts the elements inside brackets
				// separated by comma and space, so a pattern ending in \] pins the last argument.
				if (message != null && pattern.matcher(message.toString()).find()) {
					return message;
				}
			}
			throw new AssertionError("no callback " + regex);
		}
	}

	/** A TCP connection as a transport, packets preceded by their int32 length. */
	static class TcpClient implements IOSCTransport, Runnable {
		final Socket socket;
		Receiver receiver;

		TcpClient(int port) throws IOException {
			socket = new Socket(InetAddress.getLoopbackAddress(), port);
		}

		@Override
		public void start(Receiver receiver) {
			this.receiver = receiver;
			// A daemon thread, so an open connection does not keep the JVM alive.
			Thread thread = new Thread(this);
			thread.setDaemon(true);
			thread.start();
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					// DataInputStream reads the length big-endian, the same order ByteBuffer
					// writes in send. A closed socket ends the loop through EOFException, which is
					// an IOException.
					byte[] packet = new byte[in.readInt()];
					in.readFully(packet);
					receiver.received(socket.getRemoteSocketAddress(), packet);
				}
			} catch (IOException ex) {
				// closed
			}
		}

		@Override
		public void send(SocketAddress peer, byte[] packet) throws IOException {
			// The peer address is ignored: everything goes down the one connection, length first,
			// in a single write.
			socket.getOutputStream().write(ByteBuffer.allocate(4 + packet.length).putInt(packet.length).put(packet).array());
		}

		@Override
		public void close() {
			try {
				socket.close();
			} catch (IOException ex) {
				// closing anyway
			}
		}
	}

	@BeforeClass
	public static void bindLoopback() {
		// Set before any server is created; run gives child processes the same value through
		// -Dosc.host.
		System.setProperty("osc.host", "127.0.0.1");
	}

	@After
	public void stop() throws Exception {
		for (Object stopper : stoppers) {
			if (stopper instanceof Process) {
				((Process) stopper).destroy();
			} else {
				((Client) stopper).peer.close();
			}
		}
		if (server != null) {
			// The server keeps its OSC peer and its engine in private fields named server and
			// decklight; both are closed so the next test starts without them.
			Field peer = DecklightServer.class.getDeclaredField("server");
			Field engine = DecklightServer.class.getDeclaredField("decklight");
			peer.setAccessible(true);
			engine.setAccessible(true);
			((OSCPeer) peer.get(server)).close();
			((DecklightImpl) engine.get(server)).byebye();
		}
	}

	private Client start() throws Exception {
		// Binding port 0 asks the OS for a free UDP port; the socket is closed so the server can
		// bind the same number.
		DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		port = free.getLocalPort();
		free.close();
		server = new DecklightServer(port, false, false);
		// The client listens on another port chosen by the OS.
		return client(new OSCTransportUDP(0), port);
	}

	private Client client(IOSCTransport transport, int port) {
		Client client = new Client(transport, new InetSocketAddress("127.0.0.1", port));
		stoppers.add(client);
		return client;
	}

	/** Runs the program; its output. */
	private BufferedReader run(String... args) throws Exception {
		// The child runs the same compiled classes with the JVM of the current java.home.
		File classes = new File(DecklightServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Dosc.host=127.0.0.1", "-cp", classes.getPath(), DecklightServer.class.getName()));
		command.addAll(Arrays.asList(args));
		// stderr is merged into stdout, so readLine sees everything the child prints.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Inserted at the front, so stoppers.get(0) is the most recently started process.
		stoppers.add(0, process);
		return new BufferedReader(new InputStreamReader(process.getInputStream()));
	}

	private static void ok(List<Object> reply) {
		assertEquals(reply.toString(), "/reply", reply.get(0));
	}

	private static List<Object> error(String command, String error) {
		// The expected error message: /error, the command address, then the error word.
		return Arrays.<Object>asList("/error", "/Decklight4/" + command, error);
	}

	private File wav(String name, double seconds) throws IOException {
		File file = folder.newFile(name);
		// A 44.1 kHz WAV made from the 440 and 1000 Hz tones at amplitude 0.5; the render test
		// compares two channels of it.
		AudioTestUtils.writeWav(file, AudioTestUtils.tones(44100, seconds, 0.5, 440, 1000), 44100);
		return file;
	}

	@Test
	public void startsOnTheDefaultPortAndPrintsTheUsage() throws Exception {
		BufferedReader out = run();
		// With no arguments the server prints the version line, then its start-up time, and
		// answers on port 61453.
		assertEquals(Version.getFullAppString(), out.readLine());
		assertTrue(out.readLine().matches("Server started in \\d+ms"));
		ok(client(new OSCTransportUDP(0), 61453).call("getTime"));
		// Both -h and an unknown argument print the usage and exit with status 1; stoppers.get(0)
		// is the process just started.
		for (String arg : new String[] { "-h", "bad" }) {
			out = run(arg);
			assertTrue(out.readLine().startsWith("Usage: "));
			assertEquals(1, ((Process) stoppers.get(0)).waitFor());
		}
	}

	@Test
	public void servesTcp() throws Exception {
		// A free TCP port is found the same way start finds the UDP one.
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int tcpPort = free.getLocalPort();
		free.close();
		// With a port and tcp as arguments, the child serves length-prefixed OSC over TCP, which
		// TcpClient speaks.
		BufferedReader out = run(String.valueOf(tcpPort), "tcp");
		while (!out.readLine().startsWith("Server started")) {
			// the version first
		}
		Client client = client(new TcpClient(tcpPort), tcpPort);
		assertTrue(client.call("getBounceletTypes").contains(READER));
		// The greeting also arrives as a logMessage callback on the TCP connection.
		client.await("logMessage, INFO, DECKLIGHT, -1, Information, .*first lesson");
		assertEquals(error("frob", "undefined"), client.call("frob"));
	}

	@Test
	public void welcomesAClientAndDescribesTheTypes() throws Exception {
		Client client = start();
		List<Object> types = client.call("getBounceletTypes");
		client.await("logMessage, INFO, DECKLIGHT, -1, Information, Good \\w+, prof. Drake. .*first lesson");
		assertTrue(types.contains(READER) && types.contains(WRITER));
		// From index 2 on, each type name must be strictly less than the next: sorted, with no
		// duplicates.
		for (int i = 3; i < types.size(); i++) {
			assertTrue(((String) types.get(i - 1)).compareTo((String) types.get(i)) < 0);
		}
		// The whole reply is compared, so any change to the reader's description or to its ports
		// and their values shows up here.
		assertEquals(Arrays.<Object>asList("/reply", "/Decklight4/getTypeInfo", READER, "Read audio from a file or URL", "",
				1, 2, 1, "file", "Input file/URL", "URL", "LINEAR", 1, null, null, null,
				"buffer", "Buffering length [s]", "DOUBLE", "LINEAR", 2, 0.5, 0.01, 10.0,
				"out", "Output audio wave", "AUDIO", "LINEAR", 0), client.call("getTypeInfo", READER));
		// An unknown type gets an empty reply, not an error.
		assertEquals(Arrays.<Object>asList("/reply", "/Decklight4/getTypeInfo"), client.call("getTypeInfo", "nope"));
		assertEquals(Arrays.<Object>asList("/reply", "/Decklight4/getTypeSkill", 1), client.call("getTypeSkill", READER));
		assertTrue(client.call("getTime").get(2) instanceof Double);
	}

	@Test
	public void rendersAFileAndTellsEveryClient() throws Exception {
		Client a = start();
		// b makes one call and then must receive the same callbacks as a.
		Client b = client(new OSCTransportUDP(0), port);
		ok(b.call("getTime"));
		File source = wav("in.wav", 0.5);
		File copy = new File(folder.getRoot(), "copy.wav");
		ok(a.call("addBouncelet", 1, READER));
		ok(a.call("addBouncelet", 2, WRITER));
		ok(a.call("addConnection", 3, 1, "out", 2, "in"));
		ok(a.call("setInput", 1, "file", source.toURI().toString()));
		ok(a.call("setInput", 1, "buffer", 0.01f));
		// a bundle: each of its messages is answered
		ByteArrayOutputStream bundle = new ByteArrayOutputStream();
		// An OSC bundle: the #bundle tag, then an 8-byte time tag of 1 (immediately, in OSC), then
		// each message prefixed by its int32 length.
		bundle.writeBytes("#bundle\0".getBytes());
		bundle.writeBytes(ByteBuffer.allocate(8).putLong(1).array());
		for (byte[] message : new byte[][] { OSCPeer.encode("/Decklight4/setInput", 2, "file", copy.toURI().toString()),
				OSCPeer.encode("/Decklight4/commit", 0L) }) {
			bundle.writeBytes(ByteBuffer.allocate(4).putInt(message.length).array());
			bundle.writeBytes(message);
		}
		// Sent raw through the transport, so the two replies are taken from the queue directly and
		// must come in message order.
		a.transport.send(a.server, bundle.toByteArray());
		assertEquals(Arrays.<Object>asList("/reply", "/Decklight4/setInput"), a.replies.poll(5, TimeUnit.SECONDS));
		assertEquals(Arrays.<Object>asList("/reply", "/Decklight4/commit"), a.replies.poll(5, TimeUnit.SECONDS));
		ok(a.call("setPlayState", 2, 0L));
		// await consumes non-matching callbacks, so each client's three callbacks are awaited in
		// the order they are sent.
		for (Client client : new Client[] { a, b }) {
			client.await("playStateChanged, 2\\]");
			client.await("logMessage, FINE, BOUNCELET, 1, Information, Opening file file:.*in.wav");
			client.await("playStateChanged, 0\\]");
		}
		Thread.sleep(300);
		// The copy must equal the source on both channels to within 1e-6.
		float[][] expected = AudioTestUtils.readWav(source);
		float[][] actual = AudioTestUtils.readWav(copy);
		for (int chan = 0; chan < 2; chan++) {
			assertArrayEquals(expected[chan], actual[chan], 1e-6f);
		}
	}

	@Test
	public void reportsAListenedOutputUntilDisabled() throws Exception {
		Client client = start();
		ok(client.call("addBouncelet", 42, READER));
		ok(client.call("setInput", 42, "file", wav("in.wav", 1).toURI().toString()));
		ok(client.call("listenToOutputPort", 42, 0, true));
		ok(client.call("commit", 0L));
		ok(client.call("setPlayState", 2, 0L));
		// Values of the listened port come back as portValueChanged callbacks for bouncelet 42,
		// port 0, output true.
		client.await("portValueChanged, 42, 0, true, 2 512 0\\.[1-9]");
		ok(client.call("listenToOutputPort", 42, 0, false));
		ok(client.call("commit", 0L));
		// During the first pause, reports already under way arrive and are cleared; the second
		// pause must then bring none.
		Thread.sleep(300);
		client.callbacks.clear();
		Thread.sleep(300);
		assertFalse(client.callbacks.toString().contains("portValueChanged"));
	}

	/** A file that cannot be made 16-bit PCM is a catastrophe, told at the highest level, SEVERE. */
	@Test
	public void tellsACatastropheAsSevere() throws Exception {
		Client client = start();
		File source = folder.newFile("half-float.wav");
		// Float PCM at 16 bits, mono, with 2-byte frames: 4410 zero bytes make 2205 frames, 0.05
		// s.
		AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, 44100, 16, 1, 2, 44100, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[4410]), format, 2205), AudioFileFormat.Type.WAVE, source);
		ok(client.call("addBouncelet", 1, READER));
		ok(client.call("setInput", 1, "file", source.toURI().toString()));
		ok(client.call("commit", 0L));
		ok(client.call("setPlayState", 2, 0L));
		// The failure surfaces as a SEVERE ServerError log callback from bouncelet 1 once play
		// starts.
		client.await("logMessage, SEVERE, BOUNCELET, 1, ServerError, Cannot convert from PCM_FLOAT");
	}

	/** The engine's reports look bouncelet ids up while a client adds and removes bouncelets. */
	@Test
	public void reportsPortValuesWhileBounceletsComeAndGo() throws Exception {
		start();
		// Works on the engine directly, without going through OSC.
		Field engine = DecklightServer.class.getDeclaredField("decklight");
		engine.setAccessible(true);
		final DecklightImpl decklight = (DecklightImpl) engine.get(server);
		final BounceletInfo type = decklight.getBounceletTypeInfo(READER);
		// Ids 0 to 999 stay in place while the other thread keeps adding and removing id 1000.
		for (int id = 0; id < 1000; id++) {
			decklight.addBouncelet(id, type);
		}
		Thread bridge = new Thread() {
			@Override
			public void run() {
				for (int i = 0; i < 20000; i++) {
					decklight.addBouncelet(1000, type);
					decklight.removeBouncelet(1000);
				}
			}
		};
		bridge.start();
		// While the other thread runs, the main thread keeps reporting a port value for id -1,
		// which none of the added ids match. The test passes if none of these calls throws.
		while (bridge.isAlive()) {
			decklight.portValueChanged(-1, 0, true, null);
		}
	}

	@Test
	public void removesAndAnswersErrorsAndGoesOn() throws Exception {
		Client client = start();
		ok(client.call("addBouncelet", 1, READER));
		ok(client.call("addBouncelet", 2, WRITER));
		ok(client.call("addConnection", 3, 1, "out", 2, "in"));
		ok(client.call("commit", 0L));
		// After removal and commit, further use of connection 3 or bouncelet 1 is answered with
		// failed.
		ok(client.call("removeConnection", 3));
		ok(client.call("removeBouncelet", 1));
		ok(client.call("commit", 0L));
		assertEquals(error("removeConnection", "failed"), client.call("removeConnection", 3));
		assertEquals(error("setInput", "failed"), client.call("setInput", 1, "buffer", 1.0));
		// An unknown command gets undefined, too few arguments get missing, and a wrong argument
		// type gets mismatch; the server keeps answering after each.
		assertEquals(error("frob", "undefined"), client.call("frob"));
		assertEquals(error("addBouncelet", "missing"), client.call("addBouncelet", 5));
		assertEquals(error("removeBouncelet", "mismatch"), client.call("removeBouncelet", "two"));
		assertEquals(error("setInput", "mismatch"), client.call("setInput", 2, "file", 1.0));
		ok(client.call("removeBouncelet", 2));
		// After byebye the server still answers, and a second-lesson log callback follows.
		ok(client.call("byebye"));
		ok(client.call("getTime"));
		client.await("second lesson");
	}
}
