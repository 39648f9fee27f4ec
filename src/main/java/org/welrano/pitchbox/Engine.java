package org.welrano.pitchbox;

import java.io.File;
import java.net.MalformedURLException;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.GraphListener;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.bouncelets.audio.line.DeviceLine;
import org.welrano.decklight.bouncelets.audio.line.LineIn;
import org.welrano.decklight.bouncelets.audio.line.LineOut;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;
import org.welrano.pitchbox.effects.SoundEffect.SourceMode;

/**
 * PitchBox's sound engine: a Decklight graph whose source is the sound card's input, the music
 * file, or both mixed, and whose target plays to the sound card, as Settings say. init() builds
 * the source and target, the effect adds its bouncelets between them, commitAndPlay() starts
 * playing after the startup time (system property "audio.line.startup-time", in seconds).
 * Changes made after that take effect at once.
 * <p>
 * Channel modes: Mono records and plays one channel; Stereo to Mono records two, mixes them
 * down and plays one; Mono to Stereo records one and plays it on two; Stereo records and plays
 * two. A file keeps its own channels until the sound card line fits them.
 */
public class Engine {

	private boolean audioInActive;
	private File file;
	private GraphListener listener;

	private Decklight server;
	private LineIn lineIn;
	private LineOut lineOut;
	private OutputPort<WaveData> source;
	private boolean committed;

	public void setAudioInActive(boolean audioInActive) {
		this.audioInActive = audioInActive;
	}

	public boolean isAudioInActive() {
		return audioInActive;
	}

	/**
	 * @param file the music file to play, or null for none
	 */
	public void setFile(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	/**
	 * AUDIO_IN without a file (the source then is the sound card even when Audio In is off),
	 * MIXED with a file and Audio In, FILE with a file alone.
	 */
	public SourceMode getSourceMode() {
		if (file == null) {
			return SourceMode.AUDIO_IN;
		}
		return audioInActive ? SourceMode.MIXED : SourceMode.FILE;
	}

	/**
	 * Builds a new graph with the source and the target, releasing the previous one.
	 */
	public void init() {
		flush();
		Settings settings = Settings.instance();
		AudioConfig.setSampleRate(settings.getSampleRate().value());
		server = new Decklight();
		if (listener != null) {
			server.addGraphListener(listener);
		}

		int nbPlayChannels = settings.isProcessMono() ? 1 : settings.getNumChans();
		if (settings.isDupOutputChans()) {
			nbPlayChannels *= 2;
		}
		lineOut = new LineOut();
		addBouncelets(lineOut);
		setLine(lineOut, settings.getPlayDeviceNum(), settings.getFirstPlayChanIndex(), nbPlayChannels);

		SourceMode mode = getSourceMode();
		if (mode != SourceMode.FILE) {
			lineIn = new LineIn();
			addBouncelets(lineIn);
			setLine(lineIn, settings.getRecordDeviceNum(), settings.getFirstRecordChanIndex(), settings.getNumChans());
			setInput(lineIn.inMono, settings.isProcessMono());
			source = lineIn.outAudio;
		}
		SharedFileReader reader = null;
		if (mode != SourceMode.AUDIO_IN) {
			reader = new SharedFileReader();
			addBouncelets(reader);
			try {
				setInput(reader.inFile, file.toURI().toURL());
			} catch (MalformedURLException ex) {
				throw new IllegalArgumentException(ex);
			}
			source = reader.outAudio;
		}
		if (mode == SourceMode.MIXED) {
			Mixer mixer = new Mixer();
			addBouncelets(mixer);
			connect(lineIn.outAudio, mixer.inAudio1);
			connect(reader.outAudio, mixer.inAudio2);
			source = mixer.outAudio;
		}
	}

	private void setLine(DeviceLine line, int device, int firstChannel, int nbChannels) {
		setInput(line.inDevice, device);
		setInput(line.inFirstChannel, firstChannel);
		setInput(line.inChannels, nbChannels);
		setInput(line.inBuffers, Settings.instance().getNbBuffers());
	}

	/**
	 * The audio source the effect reads.
	 */
	public OutputPort<WaveData> getSource() {
		return source;
	}

	/**
	 * The input of the sound card line the effect plays to.
	 */
	public InputPort<WaveData> getTarget() {
		return lineOut.inAudio;
	}

	public void setGraphListener(GraphListener listener) {
		if (server != null) {
			if (this.listener != null) {
				server.removeGraphListener(this.listener);
			}
			server.addGraphListener(listener);
		}
		this.listener = listener;
	}

	public void addBouncelets(BounceletBase... bouncelets) {
		for (BounceletBase bouncelet : bouncelets) {
			server.addBouncelet(bouncelet);
		}
		changed();
	}

	public <T> void connect(OutputPort<T> src, InputPort<T> dst) {
		server.addConnection(src, dst);
		changed();
	}

	public <T> void disconnect(OutputPort<T> src, InputPort<T> dst) {
		server.removeConnection(src, dst);
		changed();
	}

	public <T> void setInput(InputPort<T> port, T value) {
		server.setInput(port, value);
		changed();
	}

	/**
	 * Once the graph is committed, a change takes effect in the server's next cycle.
	 */
	private void changed() {
		if (committed) {
			server.commit(server.getTime());
		}
	}

	/**
	 * Commits the graph now and starts playing after the startup time.
	 */
	public void commitAndPlay() {
		long now = server.getTime();
		server.commit(now);
		double startup = Double.parseDouble(System.getProperty("audio.line.startup-time", "0"));
		server.setPlayState(PlayState.PLAY, now + (long) (startup * AudioConfig.getSampleRate()), null);
		committed = true;
	}

	/**
	 * Stops playing; the sound card lines release the device.
	 */
	public void stop() {
		if (server != null) {
			server.setPlayState(PlayState.STOP, server.getTime(), null);
		}
	}

	/**
	 * Disposes the graph, which releases the sound card and the file; init() builds a new one.
	 */
	public void flush() {
		if (server != null) {
			server.dispose();
		}
		server = null;
		lineIn = null;
		lineOut = null;
		source = null;
		committed = false;
	}

	/**
	 * Peak level of the sound card's input in the last block, in dB; -200 when nothing is
	 * recorded.
	 */
	public float getRecordLevel() {
		LineIn line = lineIn;
		Double level = line == null ? null : line.outLevel.read();
		return level == null ? -200f : level.floatValue();
	}
}
