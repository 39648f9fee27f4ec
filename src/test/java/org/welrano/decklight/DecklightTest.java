/*
 * Tests a Decklight server end to end: copying and resampling files through a file-reader and
 * file-writer made by type name, reporting of sources that fail or are missing, applying committed
 * input changes at their time, cycling bouncelets along their connections, and stopping once every
 * ending source has ended. Each test gets a fresh server, disposed afterwards. The server runs by
 * itself, so the tests wait with latches, sleeps or polling before they check its results.
 * Messages reach a synchronized list because the listener adds to it while the test thread reads
 * it.
 */
package org.welrano.decklight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.welrano.AudioTestUtils.in;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welrano.AudioTestUtils;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.play.EndingSourceBouncelet;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.play.PlayStateChangeListener;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;
import org.welrano.utils.Severity;

public class DecklightTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Decklight server = new Decklight();
	private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * AudioConfig holds process-wide settings, so they are put back to 44100 Hz and 512-frame
	 * blocks after every test, whatever the test changed.
	 */
	@After
	public void dispose() {
		server.dispose();
		AudioConfig.setSampleRate(44100);
		AudioConfig.setBlockSize(PowerOf2.p512);
	}

	/**
	 * Each message is stored as "errorType severity source message", the form the tests search
	 * with contains and startsWith; port value changes are ignored.
	 */
	private void listen() {
		server.addGraphListener(new GraphListener() {
			@Override
			public void portValueChanged(int bounceletId, int portNum, boolean output, Object value) {
			}

			@Override
			public void logMessage(GraphErrorType errorType, Severity severity, String message, Object source) {
				messages.add(errorType + " " + severity + " " + source + " " + message);
			}
		});
	}


	/** Renders the file through file-reader -> file-writer made by type name; returns the copy. */
	private File copy(File source) throws Exception {
		return copy(source.toURI().toURL(), source.getName());
	}

	/**
	 * The reader's first output feeds the writer's "in" port. The test waits up to 20 s for the
	 * STOP state that ends playback. Both bouncelets are then removed and the removal is
	 * committed, so the shared server is left with an empty graph. The 200 ms sleep comes before
	 * the caller reads the target file.
	 */
	private File copy(URL source, String name) throws Exception {
		BounceletBase reader = server.getBounceletTypes().get("audio.line.file.file-reader").newInstance();
		BounceletBase writer = server.getBounceletTypes().get("audio.line.file.file-writer").newInstance();
		File target = new File(folder.getRoot(), "copy-" + name);
		server.addBouncelet(reader);
		server.addBouncelet(writer);
		@SuppressWarnings("unchecked")
		OutputPort<Object> out = (OutputPort<Object>) reader.getOutputPorts().get(0);
		server.addConnection(out, in(writer, "in"));
		server.setInput(in(reader, "file"), source);
		server.setInput(in(reader, "buffer"), 0.01);
		server.setInput(in(writer, "file"), target.toURI().toURL());
		final CountDownLatch stopped = new CountDownLatch(1);
		server.addPlayStateChangeListener(new PlayStateChangeListener() {
			@Override
			public void playStateChanged(PlayState newState, long when) {
				if (newState == PlayState.STOP) {
					stopped.countDown();
				}
			}
		});
		// Play start and commit share one time 4096 samples ahead, about 93 ms at 44100 Hz, so the
		// new graph and the start of play apply together.
		long when = server.getTime() + 4096;
		server.setPlayState(PlayState.PLAY, when, null);
		server.commit(when);
		assertTrue("server stops after the file", stopped.await(20, TimeUnit.SECONDS));
		server.removeBouncelet(reader);
		server.removeBouncelet(writer);
		server.commit(0);
		Thread.sleep(200);
		return target;
	}

	@Test
	public void copiesStereoAndMonoFilesSampleBySample() throws Exception {
		// The mono file gets only the 440 Hz tone; the stereo file gets 440 Hz on the left and
		// 1000 Hz on the right.
		for (int chans = 1; chans <= 2; chans++) {
			File source = folder.newFile("tones" + chans + ".wav");
			float[][] tones = AudioTestUtils.tones(44100, 2.3, 0.5, 440, 1000);
			AudioTestUtils.writeWav(source, chans == 1 ? new float[][] { tones[0] } : tones, 44100);
			// The expected samples are read back from the source, so both sides carry the same
			// 16-bit rounding. One 16-bit step is 1/32767, about 3e-5, which is above the 1e-6
			// tolerance, so the copy must match sample for sample.
			float[][] expected = AudioTestUtils.readWav(source);
			float[][] copy = AudioTestUtils.readWav(copy(source));
			assertEquals(chans, copy.length);
			for (int chan = 0; chan < chans; chan++) {
				assertArrayEquals(expected[chan], copy[chan], 1e-6f);
			}
		}
	}

	@Test
	public void resamplesToTheServerRateKeepingDurationAndPitch() throws Exception {
		// Two seconds at 48000 Hz is 96000 frames; written at the server's 44100 Hz it should be
		// 88200 frames, within 2. The checks use frames 4410 to 84000, which leaves out the first
		// 0.1 s and the tail. A sine of amplitude 0.5 has an RMS of 0.5/√2, about 0.354, so pitch
		// and level are both checked.
		File source = folder.newFile("tone48.wav");
		AudioTestUtils.writeWav(source, AudioTestUtils.tones(48000, 2.0, 0.5, 1000), 48000);
		File target = copy(source);
		float[][] copy = AudioTestUtils.readWav(target);
		assertEquals(44100, AudioTestUtils.sampleRate(target));
		assertEquals(88200, copy[0].length, 2);
		assertEquals(1000.0, AudioTestUtils.dominantFrequency(copy[0], 4410, 84000, 900, 1100, 44100), 1.0);
		assertEquals(0.5 / Math.sqrt(2), AudioTestUtils.rms(copy[0], 4410, 84000), 0.01);
	}

	/** A stream that fails halfway, as a dropped connection does, is reported and ends there. */
	@Test
	public void endsAndReportsAStreamThatFailsHalfway() throws Exception {
		listen();
		File source = folder.newFile("tone.wav");
		AudioTestUtils.writeWav(source, AudioTestUtils.tones(44100, 2.0, 0.5, 440), 44100);
		final byte[] bytes = Files.readAllBytes(source.toPath());
		// Passing a handler to the URL constructor makes the "drop:" scheme usable without
		// registering it anywhere.
		URL dropping = new URL(null, "drop:tone.wav", new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) {
				return new URLConnection(url) {
					@Override
					public void connect() {
					}

					@Override
					public InputStream getInputStream() {
						// The first half of the file is served, then the second stream throws on
						// its first read. The WAV header is small, so half the bytes is about one
						// second, near 44100 frames; the copy must match that within one 512-frame
						// block.
						return new SequenceInputStream(new ByteArrayInputStream(bytes, 0, bytes.length / 2), new InputStream() {
							@Override
							public int read() throws IOException {
								throw new IOException("connection dropped");
							}
						});
					}
				};
			}
		});
		float[][] copy = AudioTestUtils.readWav(copy(dropping, "tone.wav"));
		assertEquals(44100, copy[0].length, 512);
		// The RMS over frames 0 to 43000 shows that the tone came through whole up to the break.
		assertEquals(0.5 / Math.sqrt(2), AudioTestUtils.rms(copy[0], 0, 43000), 0.01);
		assertTrue(messages.toString(), messages.toString().contains("Cannot read source: java.io.IOException: connection dropped"));
	}

	@Test
	public void reportsAMissingFileAndKeepsRunning() throws Exception {
		// The loop polls for up to 5 s until a ServerError from the reader shows up. The message
		// must then start with "Cannot open". The server time must still advance over the next 100
		// ms, showing the failure did not halt the server.
		listen();
		BounceletBase reader = server.getBounceletTypes().get("audio.line.file.file-reader").newInstance();
		server.addBouncelet(reader);
		server.setInput(in(reader, "file"), new File(folder.getRoot(), "missing.wav").toURI().toURL());
		server.setPlayState(PlayState.PLAY, 0, null);
		server.commit(0);
		long deadline = System.currentTimeMillis() + 5000;
		while (!messages.toString().contains("ServerError Error " + reader) && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertTrue(messages.toString(), messages.toString().contains("ServerError Error " + reader + " Cannot open"));
		long time = server.getTime();
		Thread.sleep(100);
		assertTrue("the server keeps running", server.getTime() > time);
	}

	/** Records the value of its input and the time of each cycle; throws when told to. */
	static class Probe extends Bouncelet {
		/**
		 * The input defaults to 0.0, so cycles before any setInput record 0.
		 */
		public InputPort<Double> in = new InputPort<Double>(Double.class, "in", "probed", 0.0);
		public OutputPort<Double> out = new OutputPort<Double>(Double.class, "out", "the input plus one");
		final List<long[]> seen = Collections.synchronizedList(new ArrayList<long[]>());
		final List<Probe> order;
		/**
		 * The test thread sets this flag while cycle reads it. The output is written before the
		 * throw, so a failing cycle still passes its value on.
		 */
		volatile boolean fail;

		Probe(List<Probe> order) {
			super("test.probe", "Probe");
			this.order = order;
		}

		@Override
		public void cycle() {
			seen.add(new long[] { getTime(), in.read().longValue() });
			order.add(this);
			out.write(in.read() + 1);
			if (fail) {
				throw new IllegalStateException("probe failure");
			}
		}
	}

	@Test
	public void appliesCommittedChangesAtTheirTimeAndReportsFailingCycles() throws Exception {
		listen();
		Probe probe = new Probe(new ArrayList<Probe>());
		server.addBouncelet(probe);
		server.commit(0);
		Thread.sleep(50);
		// 44100 / 4 is 11025 samples, a quarter second at the default rate. Every recorded cycle
		// before that time must read 0, and every cycle at or after it must read 7. The 500 ms
		// sleep makes sure that cycles past that time have run.
		long when = server.getTime() + 44100 / 4;
		server.setInput(probe.in, 7.0);
		server.commit(when);
		Thread.sleep(500);
		// Iterating a synchronized list needs its lock, since the server may be appending at the
		// same moment.
		synchronized (probe.seen) {
			for (long[] cycle : probe.seen) {
				assertEquals("value at time " + cycle[0], cycle[0] >= when ? 7 : 0, cycle[1]);
			}
			assertTrue(probe.seen.get(probe.seen.size() - 1)[0] >= when);
		}
		probe.fail = true;
		Thread.sleep(100);
		// Once the probe throws, the first message logged must be a ServerError naming the probe.
		// Further cycles show that the server skips past the failure rather than stopping.
		assertTrue(messages.toString(), messages.get(0).startsWith("ServerError Error " + probe));
		int cycles = probe.seen.size();
		Thread.sleep(100);
		assertTrue("cycles go on", probe.seen.size() > cycles);
	}

	@Test
	public void cyclesEachBounceletAfterThoseFeedingIt() throws Exception {
		// The probes are added last to first and the connections are added out of order. The
		// expected order can therefore only come from the connections, not from the order things
		// were added.
		List<Probe> order = Collections.synchronizedList(new ArrayList<Probe>());
		Probe last = new Probe(order);
		Probe middle = new Probe(order);
		Probe first = new Probe(order);
		server.addBouncelet(last);
		server.addBouncelet(middle);
		server.addBouncelet(first);
		server.addConnection(middle.out, last.in);
		server.addConnection(first.out, middle.in);
		server.commit(0);
		Thread.sleep(100);
		synchronized (order) {
			int start = order.indexOf(first);
			assertEquals(middle, order.get(start + 1));
			assertEquals(last, order.get(start + 2));
		}
		long[] cycle = last.seen.get(last.seen.size() - 1);
		// Within one cycle, first reads 0 and writes 1, middle reads 1 and writes 2, and last
		// reads 2. Any other order would leave last a cycle behind.
		assertEquals("the value went through both in the same cycle", 2, cycle[1]);
	}

	/** An ending source whose end time is set by the test. */
	static class Ending extends Probe implements EndingSourceBouncelet {
		/**
		 * While this is -1, the test expects the source not to count as ended.
		 */
		volatile long end = -1;

		Ending() {
			super(new ArrayList<Probe>());
		}

		@Override
		public long getEndTime() {
			return end;
		}
	}

	@Test
	public void stopsOnlyOnceEveryEndingSourceHasEnded() throws Exception {
		// Source a ends at the current time, but no STOP may follow while b is still at -1. Source
		// b is then set to end 44100 samples ahead. The test expects exactly one STOP, reported
		// with that end time as its when, within 300 ms.
		Ending a = new Ending();
		Ending b = new Ending();
		final List<Long> stops = Collections.synchronizedList(new ArrayList<Long>());
		server.addPlayStateChangeListener(new PlayStateChangeListener() {
			@Override
			public void playStateChanged(PlayState newState, long when) {
				if (newState == PlayState.STOP) {
					stops.add(when);
				}
			}
		});
		server.addBouncelet(a);
		server.addBouncelet(b);
		server.setPlayState(PlayState.PLAY, 0, null);
		server.commit(0);
		Thread.sleep(50);
		a.end = server.getTime();
		Thread.sleep(100);
		assertTrue("one source still plays", stops.isEmpty());
		long end = server.getTime() + 44100;
		b.end = end;
		Thread.sleep(300);
		assertEquals(Collections.singletonList(end), stops);
		assertEquals(PlayState.STOP, server.getPlayState());
	}
}
