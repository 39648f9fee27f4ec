/*
 * Runs an audio graph on one daemon thread that starts in the constructor. Callers queue changes
 * as actions in the open transaction, and commit stamps it with a frame time and files it in
 * order. At the start of each cycle the server thread takes the due transactions and play state
 * changes under the object's lock, runs them, then runs every bouncelet in dependency order. The
 * order list is cached, and each structural change resets it to null so the loop re-sorts lazily.
 * The bouncelet list, order and listenedPorts are changed by queued actions, which run on the
 * server thread.
 */
package org.welrano.decklight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.convert.format.Fft;
import org.welrano.decklight.bouncelets.audio.line.FileReader;
import org.welrano.decklight.bouncelets.audio.line.FileWriter;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.IncarnatedBouncelet;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.play.EndingSourceBouncelet;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.play.PlayStateBouncelet;
import org.welrano.decklight.play.PlayStateChangeListener;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;
import org.welrano.utils.Log;
import org.welrano.utils.Severity;

/**
 * The graph server. One thread runs from construction until {@link #dispose()}; each cycle it
 * runs the transactions whose time has come, applies due play state changes, calls
 * {@link Bouncelet#cycle()} on every bouncelet after those feeding its inputs, then advances the
 * time by {@link AudioConfig#blockSize()} frames. While playing the clock runs free, paced by
 * the lines that block; otherwise it follows real time.
 * <p>
 * Changes made through addBouncelet, addConnection, setInput, ... go into the open transaction;
 * {@link #commit(long)} closes it with the time at which it takes effect.
 */
public class Decklight implements Runnable {

	/** Every bouncelet type of the project, by class. */
	private static final Class<?>[] TYPES = {
		// files
		FileReader.class, FileWriter.class,

		// spectra, flow and values
		org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum.class,
		org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave.class,
		org.welrano.decklight.bouncelets.audio.flow.Mixer.class,
		org.welrano.decklight.bouncelets.signal.values.PowerOfTwo.class,
		org.welrano.decklight.bouncelets.signal.values.WindowType.class,
		org.welrano.decklight.bouncelets.signal.values.Double.class,
		org.welrano.decklight.bouncelets.audio.convert.format.BlockSize.class,
		org.welrano.decklight.bouncelets.audio.convert.format.asharp.WaveToSharp.class,
		org.welrano.decklight.bouncelets.audio.convert.format.asharp.SharpToWave.class,
		org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftOctave.class,
		org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftOcean.class,
		org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.rainbow.PitchShiftRainbow.class,
		org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.rainbow.PitchShiftRainbow.Fourier.class,
		org.welrano.decklight.bouncelets.audio.flow.Synchronize.class,
		org.welrano.decklight.bouncelets.audio.effect.base.Volume.class,
		org.welrano.decklight.bouncelets.audio.effect.base.Gain.class,


		// sound card lines
		org.welrano.decklight.bouncelets.audio.line.LineIn.class,
		org.welrano.decklight.bouncelets.audio.line.LineOut.class,

		// wave effects
		org.welrano.decklight.bouncelets.audio.effect.wave.amplitude.Saturate.class,
		org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Octaver.class,
		org.welrano.decklight.bouncelets.audio.effect.wave.pitch.RingModulation.class,
		org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Detune.class,
		org.welrano.decklight.bouncelets.audio.effect.wave.filter.DjEqualizer.class,
		org.welrano.decklight.bouncelets.audio.effect.wave.time.Flanger.class,
		org.welrano.decklight.bouncelets.audio.effect.wave.time.Echo.class,
		org.welrano.decklight.bouncelets.signal.generators.Lfo.class,

		// spectral effects
		org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftVocoder.class,
		org.welrano.decklight.bouncelets.audio.effect.wave.pitch.PitchShiftRollers.class,
		org.welrano.decklight.bouncelets.audio.effect.spectrum.time.BeatBox.class,
		org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchScrew.class,
		org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PhaseEraser.class,
		org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.StnFilter.class,


		// music and the vocoder
		org.welrano.decklight.bouncelets.music.tone.Saw.class,
		org.welrano.decklight.bouncelets.music.tone.Sine.class,
		org.welrano.decklight.bouncelets.music.tone.Triangle.class,
		org.welrano.decklight.bouncelets.music.tone.Square.class,
		org.welrano.decklight.bouncelets.music.tone.Synth.class,
		org.welrano.decklight.bouncelets.music.effect.Saturate.class,
		org.welrano.decklight.bouncelets.music.effect.Cosmos.class,
		org.welrano.decklight.bouncelets.music.PlayTone.class,
		org.welrano.decklight.bouncelets.audio.analysis.Formants.class,
		org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.CrossSynth.class,

	};

	private final Thread thread;
	/**
	 * Volatile so that dispose, called from another thread, ends the loop at its next check.
	 */
	private volatile boolean running = true;
	/**
	 * Written only by the server thread, at the end of each cycle; volatile because
	 * Bouncelet.getTime and callers read it from other threads.
	 */
	private volatile long time = 0;

	/**
	 * Guarded by this; replaced by a fresh transaction on each commit.
	 */
	private Transaction openTransaction = new Transaction();
	/**
	 * Guarded by this and kept sorted by Transaction.compareTo; an equal transaction goes after
	 * those already filed, so ties run in commit order.
	 */
	private final List<Transaction> committed = new ArrayList<Transaction>();
	/**
	 * Each entry is {PlayState, Long time, Runnable callback or null}, sorted by time, with equal
	 * times kept in call order.
	 */
	private final List<Object[]> playStateChanges = new ArrayList<Object[]>();
	private volatile PlayState playState = PlayState.STOP;

	private final List<Bouncelet> bouncelets = new ArrayList<Bouncelet>();
	/**
	 * Null means the bouncelets must be sorted again before the next cycle runs them.
	 */
	private List<Bouncelet> order = null;
	/**
	 * Value is {bouncelet, Integer port index, Long version last reported}.
	 */
	private final Map<OutputPort<?>, Object[]> listenedPorts = new HashMap<OutputPort<?>, Object[]>();

	private final List<PlayStateChangeListener> playStateListeners = new CopyOnWriteArrayList<PlayStateChangeListener>();
	private final List<GraphListener> graphListeners = new CopyOnWriteArrayList<GraphListener>();
	/**
	 * Built on the first call to getBounceletTypes, guarded by this.
	 */
	private Map<String, BounceletBase> types = null;

	/**
	 * -1 means pacing has no anchor; once anchored, paceTime is the frame time and paceNanos the
	 * System.nanoTime of that moment.
	 */
	private long paceTime = -1;
	private long paceNanos;

	/**
	 * Both addConnection and a macro's internal connections go through this, so either path drops
	 * the cached order.
	 */
	private final Connector connector = new Connector() {
		@Override
		public <E> void connect(OutputPort<? extends E> src, InputPort<E> dst) {
			dst.connect(src);
			order = null;
		}
	};

	public Decklight() {
		thread = new Thread(this, "Decklight server");
		// A daemon thread does not keep the JVM alive on its own.
		thread.setDaemon(true);
		// The loop runs at once with an empty graph; with no bouncelets it is paced to real time.
		thread.start();
	}

	/**
	 * A template of every bouncelet type, by type name; for each type with a spectrum input
	 * (but the converters), also its IncarnatedBouncelet, whose name says "fourier" for
	 * "spectrum", unless the list holds a type of that name.
	 */
	public synchronized Map<String, BounceletBase> getBounceletTypes() {
		if (types == null) {
			types = new TreeMap<String, BounceletBase>();
			for (Class<?> type : TYPES) {
				try {
					BounceletBase template = (BounceletBase) type.getDeclaredConstructor().newInstance();
					types.put(template.getName(), template);
				} catch (ReflectiveOperationException ex) {
					throw new IllegalStateException(ex);
				}
			}
			// A copy of the values is iterated because the loop adds entries to the map.
			for (BounceletBase template : new ArrayList<BounceletBase>(types.values())) {
				// Types in Fft's package, the converters, get no incarnated variant.
				if (hasSpectrumInput(template) && template.getClass().getPackage() != Fft.class.getPackage()) {
					IncarnatedBouncelet fourier = new IncarnatedBouncelet(template.getClass());
					// A listed type of the same name takes precedence over the generated one.
					if (!types.containsKey(fourier.getName())) {
						types.put(fourier.getName(), fourier);
					}
				}
			}
		}
		return types;
	}

	private static boolean hasSpectrumInput(BounceletBase template) {
		for (InputPort<?> port : template.getInputPorts()) {
			// Exact class equality: an input typed with a subclass of SpectrumData does not count.
			if (port.getDataType() == SpectrumData.class) {
				return true;
			}
		}
		return false;
	}

	/* ** Changes, made in the open transaction ****************************************** */

	private synchronized void addAction(Runnable action) {
		// Synchronized with commit so an action is never added to a transaction while commit swaps
		// it out.
		openTransaction.addAction(action);
	}

	public void addBouncelet(final BounceletBase bouncelet) {
		addAction(new Runnable() {
			@Override
			public void run() {
				// A leaf yields itself as its only part; a macro yields its leaves, each run as
				// its own bouncelet.
				for (BounceletBase part : bouncelet.getParts()) {
					Bouncelet b = (Bouncelet) part;
					// Listing the ports now makes each port know its bouncelet, which removal and
					// sorting rely on through getSource().getBouncelet().
					b.getInputPorts();
					b.server = Decklight.this;
					bouncelets.add(b);
					// A bouncelet joining a graph that is not stopped is told the current state at
					// once instead of waiting for the next change.
					if (b instanceof PlayStateBouncelet && playState != PlayState.STOP) {
						((PlayStateBouncelet) b).setPlayState(playState, time);
					}
				}
				if (bouncelet instanceof MacroBouncelet) {
					((MacroBouncelet) bouncelet).createInternalConnections(connector);
				}
				order = null;
			}
		});
	}

	public void removeBouncelet(final BounceletBase bouncelet) {
		addAction(new Runnable() {
			@Override
			public void run() {
				for (BounceletBase part : bouncelet.getParts()) {
					Bouncelet b = (Bouncelet) part;
					// A part that is not on the server is skipped, so removing twice does nothing
					// more.
					if (!bouncelets.remove(b)) {
						continue;
					}
					for (InputPort<?> port : b.getInputPorts()) {
						port.disconnect();
					}
					// Inputs of other bouncelets fed by the removed one are cut too, so no port
					// keeps a source that is no longer run.
					for (Bouncelet other : bouncelets) {
						for (InputPort<?> port : other.getInputPorts()) {
							if (port.getSource() != null && port.getSource().getBouncelet() == b) {
								port.disconnect();
							}
						}
					}
					for (OutputPort<?> port : b.getOutputPorts()) {
						listenedPorts.remove(port);
					}
					// Clearing the server afterwards makes the removed bouncelet's getTime return
					// 0 and its log go to Log directly.
					disposeBouncelet(b);
				}
				order = null;
			}
		});
	}

	/**
	 * @throws IllegalArgumentException when the output's values do not fit the input
	 */
	public <E> void addConnection(final OutputPort<? extends E> src, final InputPort<E> dst) {
		// Checked at once on the caller's thread, not when the transaction runs; an output typed
		// Double fits an Object input, but the reverse throws.
		if (!dst.getDataType().isAssignableFrom(src.getDataType())) {
			throw new IllegalArgumentException("Cannot connect " + src.getDataType().getSimpleName() + " output "
					+ src.getName() + " to " + dst.getDataType().getSimpleName() + " input " + dst.getName());
		}
		addAction(new Runnable() {
			@Override
			public void run() {
				connector.connect(src, dst);
			}
		});
	}

	public <E> void removeConnection(final OutputPort<? extends E> src, final InputPort<E> dst) {
		addAction(new Runnable() {
			@Override
			public void run() {
				// Only when the input is still fed by that output; otherwise nothing changes, the
				// order included.
				if (dst.getSource() == src) {
					dst.disconnect();
					order = null;
				}
			}
		});
	}

	/**
	 * @throws IllegalArgumentException when the value does not fit the port
	 */
	public <E> void setInput(final InputPort<E> port, final E value) {
		// Null passes the check for any port.
		if (value != null && !port.getDataType().isInstance(value)) {
			throw new IllegalArgumentException("Input " + port.getName() + " takes " + port.getDataType().getSimpleName()
					+ ", not " + value.getClass().getSimpleName());
		}
		addAction(new Runnable() {
			@Override
			public void run() {
				port.write(value);
			}
		});
	}

	/**
	 * Reports the value of the bouncelet's output port to the GraphListeners each time it
	 * changes, from the next cycle on; or stops that.
	 */
	public void listenToOutputPort(final BounceletBase bouncelet, final int portNum, final boolean enabled) {
		// The port is looked up on the caller's thread, so a bad index throws
		// IndexOutOfBoundsException here.
		final OutputPort<?> port = bouncelet.getOutputPorts().get(portNum);
		addAction(new Runnable() {
			@Override
			public void run() {
				if (enabled) {
					// Storing the present version means the value already there is not reported,
					// only later changes.
					listenedPorts.put(port, new Object[] { bouncelet, portNum, port.getVersion() });
				} else {
					listenedPorts.remove(port);
				}
			}
		});
	}

	/**
	 * Closes the open transaction: its changes take effect in the first cycle at or after the
	 * given time.
	 */
	public synchronized void commit(long when) {
		openTransaction.setTime(when);
		int index = committed.size();
		// Walking back from the end, a transaction later than all others costs one comparison.
		while (index > 0 && committed.get(index - 1).compareTo(openTransaction) > 0) {
			index--;
		}
		committed.add(index, openTransaction);
		openTransaction = new Transaction();
	}

	/**
	 * Changes the play state at the given time; the PlayStateBouncelets and the listeners are
	 * told, then the callback, which may be null, is run.
	 */
	public synchronized void setPlayState(PlayState state, long when, Runnable callback) {
		int index = playStateChanges.size();
		// With entries at 0, 100 and 200 and when 150, index goes from 3 to 2 and stops at 100, so
		// the change lands before 200; a second change at 100 lands after the first.
		while (index > 0 && (Long) playStateChanges.get(index - 1)[1] > when) {
			index--;
		}
		playStateChanges.add(index, new Object[] { state, when, callback });
	}

	/**
	 * The time, in frames, of the cycle being computed.
	 */
	public long getTime() {
		return time;
	}

	public PlayState getPlayState() {
		return playState;
	}

	public void addPlayStateChangeListener(PlayStateChangeListener listener) {
		playStateListeners.add(listener);
	}

	public void removePlayStateChangeListener(PlayStateChangeListener listener) {
		playStateListeners.remove(listener);
	}

	public void addGraphListener(GraphListener listener) {
		graphListeners.add(listener);
	}

	public void removeGraphListener(GraphListener listener) {
		graphListeners.remove(listener);
	}

	/**
	 * Stops the server thread and disposes every bouncelet.
	 */
	public void dispose() {
		running = false;
		// Called on the server thread, as from a listener, joining would wait for itself; the loop
		// ends after the current cycle instead.
		if (Thread.currentThread() == thread) {
			return;
		}
		try {
			thread.join(2000);
			if (thread.isAlive()) {
				// After 2 seconds the thread is interrupted to wake a blocking line or a park,
				// then given 2 more seconds; it may still be alive afterwards.
				thread.interrupt();
				thread.join(2000);
			}
		} catch (InterruptedException ex) {
			// Restores the interrupt flag that the failed join cleared.
			Thread.currentThread().interrupt();
		}
	}

	void fireLogMessage(GraphErrorType errorType, Severity severity, String message, Object source) {
		// Logged even without listeners; listeners run on the calling thread, the server thread
		// for errors raised in cycles.
		Log.log(severity, "{0}: {1}", source, message);
		for (GraphListener listener : graphListeners) {
			listener.logMessage(errorType, severity, message, source);
		}
	}

	/* ** Server thread ******************************************************************* */

	@Override
	public void run() {
		while (running) {
			// The whole cycle, transactions and play states included, uses the time of its start;
			// time moves on only after every bouncelet ran.
			long now = time;
			runTransactions(now);
			applyPlayStates(now);
			if (order == null) {
				order = sortBouncelets();
			}
			for (Bouncelet b : order) {
				try {
					// Values scheduled from other threads are written on the server thread, just
					// before the bouncelet reads them.
					b.applyScheduled();
					b.cycle();
				} catch (Throwable ex) {
					fireLogMessage(GraphErrorType.ServerError, Severity.Error, "Error in cycle: " + ex, b);
				}
			}
			reportPortValues();
			// With a block size of 512 the cycles run at times 0, 512, 1024 and so on.
			time = now + AudioConfig.blockSize();
			checkEnd();
			pace();
		}
		// Runs once the loop ends, on the server thread, so disposal never overlaps a cycle.
		for (Bouncelet b : bouncelets) {
			disposeBouncelet(b);
		}
		bouncelets.clear();
	}

	private void disposeBouncelet(Bouncelet b) {
		try {
			b.dispose();
		} catch (Throwable ex) {
			fireLogMessage(GraphErrorType.ServerError, Severity.Error, "Error in dispose: " + ex, b);
		}
		b.server = null;
	}

	private void runTransactions(long now) {
		List<Transaction> due = new ArrayList<Transaction>();
		synchronized (this) {
			// Due transactions are taken under the lock but run after it is released, so callers
			// can keep queuing changes meanwhile.
			while (!committed.isEmpty() && committed.get(0).getTime() <= now) {
				due.add(committed.remove(0));
			}
		}
		for (Transaction transaction : due) {
			try {
				transaction.commit();
			} catch (RuntimeException ex) {
				fireLogMessage(GraphErrorType.ServerError, Severity.Error, "Transaction failed: " + ex, this);
			}
		}
	}

	private void applyPlayStates(long now) {
		List<Object[]> due = new ArrayList<Object[]>();
		synchronized (this) {
			while (!playStateChanges.isEmpty() && (Long) playStateChanges.get(0)[1] <= now) {
				due.add(playStateChanges.remove(0));
			}
		}
		for (Object[] change : due) {
			changePlayState((PlayState) change[0], (Long) change[1]);
			Runnable callback = (Runnable) change[2];
			// The callback runs only after the bouncelets and the listeners have been told.
			if (callback != null) {
				callback.run();
			}
		}
	}

	private void changePlayState(PlayState state, long when) {
		playState = state;
		// Bouncelets learn of the new state before the listeners.
		for (Bouncelet b : bouncelets) {
			if (b instanceof PlayStateBouncelet) {
				((PlayStateBouncelet) b).setPlayState(state, when);
			}
		}
		for (PlayStateChangeListener listener : playStateListeners) {
			listener.playStateChanged(state, when);
		}
	}

	/**
	 * Stops once every ending source has an end time that has passed.
	 */
	private void checkEnd() {
		if (playState != PlayState.PLAY) {
			return;
		}
		long end = -1;
		for (Bouncelet b : bouncelets) {
			if (b instanceof EndingSourceBouncelet) {
				long endTime = ((EndingSourceBouncelet) b).getEndTime();
				// An ending source whose end is still unknown, shown by a negative time, keeps the
				// graph playing.
				if (endTime < 0) {
					return;
				}
				end = Math.max(end, endTime);
			}
		}
		// With ends at 48000 and 96000, play stops once time reaches 96000, dated 96000 rather
		// than the current time; with no ending source end stays -1 and play never stops here.
		if (end >= 0 && time >= end) {
			changePlayState(PlayState.STOP, end);
		}
	}

	private void reportPortValues() {
		for (Map.Entry<OutputPort<?>, Object[]> entry : listenedPorts.entrySet()) {
			Object[] listened = entry.getValue();
			long version = entry.getKey().getVersion();
			// Versions are compared once a cycle, so a port written several times in one cycle is
			// reported once, with its latest value.
			if (version != (Long) listened[2]) {
				listened[2] = version;
				Object value = entry.getKey().read();
				for (GraphListener listener : graphListeners) {
					listener.portValueChanged(((BounceletBase) listened[0]).getId(), (Integer) listened[1], true, value);
				}
			}
		}
	}

	/**
	 * While playing a graph the clock runs free; otherwise a cycle lasts its block's duration.
	 */
	private void pace() {
		if (playState == PlayState.PLAY && !bouncelets.isEmpty()) {
			// Dropping the anchor makes pacing start afresh after play, instead of seeing the
			// played time as lag and running flat out to catch up.
			paceTime = -1;
			return;
		}
		long nanos = System.nanoTime();
		if (paceTime < 0) {
			paceTime = time;
			paceNanos = nanos;
			return;
		}
		// At 44100 frames a second, 4410 frames past the anchor are due 100 ms after it; when the
		// loop is already late it does not sleep.
		long due = paceNanos + (long) ((time - paceTime) * 1e9 / AudioConfig.getSampleRate());
		if (due > nanos) {
			LockSupport.parkNanos(due - nanos);
		}
	}

	/**
	 * Orders the bouncelets so that each comes after those feeding its inputs.
	 */
	private List<Bouncelet> sortBouncelets() {
		List<Bouncelet> result = new ArrayList<Bouncelet>();
		Set<Bouncelet> visited = new HashSet<Bouncelet>();
		// Depth-first, each bouncelet is added after the sources of its inputs, whatever the list
		// order.
		for (Bouncelet b : bouncelets) {
			visit(b, visited, result);
		}
		return result;
	}

	private void visit(Bouncelet b, Set<Bouncelet> visited, List<Bouncelet> result) {
		// A second visit returns at once, which also stops the recursion when connections form a
		// loop.
		if (!visited.add(b)) {
			return;
		}
		for (InputPort<?> port : b.getInputPorts()) {
			OutputPort<?> source = port.getSource();
			// A source that is not on the server, removed or not yet added, does not pull anything
			// into the order.
			if (source != null && source.getBouncelet() != null && bouncelets.contains(source.getBouncelet())) {
				visit(source.getBouncelet(), visited, result);
			}
		}
		result.add(b);
	}
}
