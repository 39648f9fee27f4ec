/*
 * Adapts a Decklight server to the bridge's DecklightInfo. The bridge names bouncelets and
 * connections by its own integer ids, and the two maps here turn those ids into live server
 * objects before each call is forwarded. Bouncelet types are cached templates, and addBouncelet
 * creates a fresh instance from one. The server calls back through PlayStateChangeListener and
 * GraphListener; those events are converted to bridge types and passed to the PitchTechInfo. Graph
 * edits synchronize on this object, while the play state and the log queue each have their own
 * monitor.
 */
package org.welrano.decklight.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.GraphListener;
import org.welrano.decklight.Port;
import org.welrano.decklight.bridge.BounceletInfo;
import org.welrano.decklight.bridge.DecklightInfo;
import org.welrano.decklight.bridge.InputPortInfo;
import org.welrano.decklight.bridge.LogMessage;
import org.welrano.decklight.bridge.OutputPortInfo;
import org.welrano.decklight.bridge.PitchTechInfo;
import org.welrano.decklight.bridge.PlayState;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.play.PlayStateChangeListener;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;
import org.welrano.utils.Severity;

public class DecklightImpl implements DecklightInfo, PlayStateChangeListener,
		GraphListener {

	/**
	 * The server is created with this adapter and registers it as a listener in the constructor,
	 * so callbacks can arrive as soon as the constructor returns.
	 */
	private final Decklight server = new Decklight();
	private final PitchTechInfo pitchTech;
	/**
	 * Maps bridge bouncelet ids to the instances that were added to the server. It is changed and
	 * searched only while holding this object's monitor.
	 */
	private final Map<Integer, BounceletBase> bouncelets = new HashMap<Integer, BounceletBase>();
	/**
	 * Maps bridge connection ids to the ports that were joined, so removeConnection can pass the
	 * same two ports back to the server.
	 */
	private final Map<Integer, ConnectionImpl> connections = new HashMap<Integer, ConnectionImpl>();
	/**
	 * Type name to template bouncelet. It is fetched from the server on first use and never
	 * refreshed.
	 */
	private Map<String, BounceletBase> types = null;
	/**
	 * Guarded by playStateLock and set by both setPlayState's callback and playStateChanged;
	 * notifyAll wakes any thread waiting on that lock.
	 */
	private PlayState playState = PlayState.STOP;
	private final Object playStateLock = new Object();
	/**
	 * Guarded by its own monitor rather than this one, so logging does not contend with graph
	 * edits.
	 */
	private final Queue<LogMessage> logMessages = new LinkedList<LogMessage>();

	public DecklightImpl(PitchTechInfo pitchTech) {
		this.pitchTech = pitchTech;
		this.server.addPlayStateChangeListener(this);
		this.server.addGraphListener(this);
	}

	@Override
	public Collection<String> getBounceletTypes() {
		if (types == null)
			types = server.getBounceletTypes();
		// Returns a sorted copy of the cached names, so callers cannot change the cache and get a
		// stable order.
		List<String> result = new ArrayList<String>(types.keySet());
		Collections.sort(result);
		return result;
	}

	public Collection<BounceletInfo> getBounceletTypeInfos() {
		if (types == null)
			types = server.getBounceletTypes();
		Collection<BounceletInfo> result = new ArrayList<BounceletInfo>();
		// Each call wraps the templates in new BounceletImpl objects, so the infos from two calls
		// are different objects.
		for (BounceletBase bouncelet : types.values())
			result.add(new BounceletImpl(bouncelet));
		return result;
	}

	@Override
	public BounceletInfo getBounceletTypeInfo(String name) {
		if (types == null)
			types = server.getBounceletTypes();
		// An unknown name gives null here instead of an exception.
		BounceletBase bouncelet = types.get(name);
		if (bouncelet == null)
			return null;
		return new BounceletImpl(bouncelet);
	}

	@Override
	public SkillType getBounceletSkillType(String name) {
		if (types == null)
			types = server.getBounceletTypes();
		BounceletBase bouncelet = types.get(name);
		return bouncelet.getSkillType();
	}

	@Override
	public long getTime() {
		return server.getTime();
	}

	@Override
	public void listenToOutputPort(int bounceletId, int portNum, boolean enabled) {
		// Like the other changes, this takes effect with the next commit.
		BounceletBase bouncelet = bouncelets.get(bounceletId);
		if (bouncelet == null)
			throw new IllegalArgumentException("Unknown bouncelet");
		// Valid port numbers run from 0 to the output port count minus one, which matches the
		// numbering used by BounceletImpl.getOutputPorts.
		if (portNum < 0 || portNum >= bouncelet.getOutputPorts().size())
			throw new IllegalArgumentException("Unknown output port");
		server.listenToOutputPort(bouncelet, portNum, enabled);
	}

	@Override
	public void venerateProfessorDrake() {
	}

	@Override
	public synchronized void addBouncelet(int bounceletId,
			BounceletInfo bounceletType) {
		// The info must be a BounceletImpl from this package, such as one returned by
		// getBounceletTypeInfo; any other implementation fails this cast.
		BounceletImpl info = (BounceletImpl) bounceletType;
		BounceletBase template = info.getTarget();
		// A new instance is created from the template, so two ids added from the same type get
		// separate bouncelets.
		BounceletBase instance = template.newInstance();
		this.server.addBouncelet(instance);
		this.bouncelets.put(bounceletId, instance);
	}

	@Override
	public synchronized void removeBouncelet(int bounceletId) {
		// The entry is removed before the server is called, so the id is freed even if the server
		// call throws.
		BounceletBase bouncelet = bouncelets.remove(bounceletId);
		if (bouncelet == null)
			throw new IllegalArgumentException("Unknown bouncelet");
		server.removeBouncelet(bouncelet);
	}

	private OutputPort<?> getOutputPort(BounceletBase bouncelet, String name) {
		for (OutputPort<?> port : bouncelet.getOutputPorts())
			if (port.getName().equals(name))
				return port;
		return null;
	}

	private InputPort<?> getInputPort(BounceletBase bouncelet, String name) {
		for (InputPort<?> port : bouncelet.getInputPorts())
			if (port.getName().equals(name))
				return port;
		return null;
	}

	/**
	 * The port infos usually describe a template's ports, not this instance's. For that reason the
	 * ports are found again by name on the live bouncelets, and the port objects inside the infos
	 * are never used.
	 */
	@Override
	public synchronized void addConnection(int connectionId, int srcId,
			OutputPortInfo srcInfo, int dstId, InputPortInfo dstInfo) {
		PortImpl srcImpl = (PortImpl) srcInfo;
		InputPortImpl dstImpl = (InputPortImpl) dstInfo;
		BounceletBase src = bouncelets.get(srcId);
		BounceletBase dst = bouncelets.get(dstId);
		if (src == null)
			throw new IllegalArgumentException("Unknown source bouncelet");
		if (dst == null)
			throw new IllegalArgumentException(
					"Unknown destination bouncelet");
		OutputPort srcPort = getOutputPort(src, srcImpl.getName());
		InputPort dstPort = getInputPort(dst, dstImpl.getName());
		if (srcPort == null)
			throw new IllegalArgumentException("Unknown source port");
		if (dstPort == null)
			throw new IllegalArgumentException("Unknown dstination port");
		// The server is called before the id is recorded. If the server call throws, the
		// connection id stays unknown.
		server.addConnection(srcPort, dstPort);
		connections.put(connectionId, new ConnectionImpl(src, srcPort, dst, dstPort));
	}

	/**
	 * Same as the info-based overload, but the caller gives port names directly.
	 */
	public synchronized void addConnection(int connectionId, int srcId,
			String srcPortName, int dstId, String dstPortName) {
		BounceletBase src = bouncelets.get(srcId);
		BounceletBase dst = bouncelets.get(dstId);
		if (src == null)
			throw new IllegalArgumentException("Unknown source bouncelet");
		if (dst == null)
			throw new IllegalArgumentException(
					"Unknown destination bouncelet");
		OutputPort srcPort = getOutputPort(src, srcPortName);
		InputPort dstPort = getInputPort(dst, dstPortName);
		if (srcPort == null)
			throw new IllegalArgumentException("Unknown source port");
		if (dstPort == null)
			throw new IllegalArgumentException("Unknown dstination port");
		server.addConnection(srcPort, dstPort);
		connections.put(connectionId, new ConnectionImpl(src, srcPort, dst, dstPort));
	}

	@Override
	public synchronized void removeConnection(int connectionId) {
		ConnectionImpl c = connections.remove(connectionId);
		if (c == null)
			throw new IllegalArgumentException("Unknown connection");
		// Uses the port objects that were stored when the connection was added, so nothing has to
		// be looked up by name again.
		server.removeConnection(c.getSrcPort(), c.getDstPort());
	}

	@Override
	public void setInput(int bounceletId, InputPortInfo port, Object value) {
		InputPortImpl portImpl = (InputPortImpl) port;
		BounceletBase bouncelet = bouncelets.get(bounceletId);
		if (bouncelet == null)
			throw new IllegalArgumentException("Unknwon bouncelet");
		// As in addConnection, the name picks the matching port on this bouncelet instance.
		InputPort inputPort = getInputPort(bouncelet, portImpl.getName());
		if (inputPort == null)
			throw new IllegalArgumentException("Unknown input port");
		server.setInput(inputPort, value);
	}

	public void setInput(int bounceletId, String portName, Object value) {
		BounceletBase bouncelet = bouncelets.get(bounceletId);
		if (bouncelet == null)
			throw new IllegalArgumentException("Unknwon bouncelet");
		InputPort port = getInputPort(bouncelet, portName);
		if (port == null)
			throw new IllegalArgumentException("Unknown input port");
		server.setInput(port, value);
	}

	/**
	 * Gives the raw Java class of the named input port, so callers can convert a value before
	 * passing it to setInput.
	 */
	public Class<?> getInputType(int bounceletId, String portName) {
		BounceletBase bouncelet = bouncelets.get(bounceletId);
		if (bouncelet == null)
			throw new IllegalArgumentException("Unknwon bouncelet");
		InputPort<?> port = getInputPort(bouncelet, portName);
		if (port == null)
			throw new IllegalArgumentException("Unknown input port");

		return port.getDataType();
	}

	@Override
	public void setPlayState(PlayState playState, long when) {
		// Converts the bridge enum to the server's enum. The server runs the Runnable when it
		// applies the change, and only then is the local state updated and waiters woken.
		org.welrano.decklight.play.PlayState serverState = null;
		switch (playState) {
		case STOP:
			serverState = org.welrano.decklight.play.PlayState.STOP;
			break;
		case PAUSE:
			serverState = org.welrano.decklight.play.PlayState.PAUSE;
			break;
		case PLAY:
			serverState = org.welrano.decklight.play.PlayState.PLAY;
			break;
		}
		server.setPlayState(serverState, when, new Runnable() {
			@Override
			public void run() {
				synchronized (playStateLock) {
					// The parameter hides the field here, so the outer instance is named to reach
					// the field.
					DecklightImpl.this.playState = playState;
					playStateLock.notifyAll();
				}
			}
		});
	}

	@Override
	public void commit(long when) {
		this.server.commit(when);
	}

	@Override
	public void byebye() {
		// The listeners are removed before dispose, so no events from the shutdown reach the
		// bridge.
		this.server.removePlayStateChangeListener(this);
		this.server.removeGraphListener(this);
		this.server.dispose();
	}

	@Override
	public void playStateChanged(
			org.welrano.decklight.play.PlayState newState, long when) {
		PlayState state = null;
		switch (newState) {
		case STOP:
			state = PlayState.STOP;
			break;
		case PLAY:
			state = PlayState.PLAY;
			break;
		case PAUSE:
			state = PlayState.PAUSE;
			break;
		}
		if (state != null) {
			synchronized (playStateLock) {
				this.playState = state;
				playStateLock.notifyAll();
			}
			// The bridge is notified outside the lock and is passed the state of this event.
			pitchTech.playStateChanged(state);
		}
	}

	@Override
	public void logMessage(GraphErrorType errorType, Severity severity,
			String message, Object source) {
		Level level = Level.INFO;
		// Debug maps to FINE, Error and Catastroph both map to SEVERE, and INFO is kept when
		// nothing matches.
		switch (severity) {
		case Debug:
			level = Level.FINE;
			break;
		case Info:
			level = Level.INFO;
			break;
		case Warning:
			level = Level.WARNING;
			break;
		case Error:
			level = Level.SEVERE;
			break;
		case Catastroph:
			level = Level.SEVERE;
			break;
		}
		LogMessage.LocationType location = LogMessage.LocationType.DECKLIGHT;
		int itemId = 0;
		// For a bouncelet source, the item id is the bridge id, or -1 if that instance is not in
		// the map.
		if (source instanceof BounceletBase) {
			location = LogMessage.LocationType.BOUNCELET;
			itemId = getBounceletId((BounceletBase) source);
		} else if (source instanceof Port) {
			location = LogMessage.LocationType.PORT;
			itemId = 0;
		}

		LogMessage logMessage = new LogMessage(level, location, itemId,
				errorType.toString(), message, getTime());
		// The message is queued and waiters are woken under the queue's lock. The bridge is called
		// after the lock is released.
		synchronized (logMessages) {
			logMessages.add(logMessage);
			logMessages.notifyAll();
		}
		pitchTech.logMessage(logMessage);
	}

	/**
	 * Does a linear search of the map by equals. It is synchronized to match the methods that
	 * change the map, and it returns -1 when no entry matches.
	 */
	private synchronized int getBounceletId(BounceletBase b) {
		for (Map.Entry<Integer, BounceletBase> entry : bouncelets.entrySet()) {
			if (b.equals(entry.getValue()))
				return entry.getKey();
		}
		return -1;
	}

	@Override
	public void portValueChanged(int bounceletId, int portNum, boolean output,
			Object value) {
		// The server reports its own bouncelet id, so it is translated to the bridge id here. If
		// nothing matches, the server id is passed on unchanged. The map is read under the lock
		// that the bridge's changes hold.
		synchronized (this) {
			for (Map.Entry<Integer, BounceletBase> entry : bouncelets.entrySet()) {
				if (entry.getValue().getId() == bounceletId) {
					bounceletId = entry.getKey();
					break;
				}
			}
		}
		pitchTech.portValueChanged(bounceletId, portNum, output, value);
	}

}
