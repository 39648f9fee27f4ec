package org.welrano.decklight.bouncelets.audio.line;

import java.util.Arrays;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.audio.device.AudioException;
import org.welrano.decklight.audio.device.AudioIO;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.play.PlayStateBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.utils.Severity;

/**
 * A sound card line: it asks AudioIO for the device when play starts, moves one block a cycle
 * while playing (AudioIO blocks, which paces the server) and releases the device when play
 * stops or the line is disposed. The device gets the first channel plus the channels used, so
 * that the channels before the first one are left silent. A failure is logged as a DeviceError
 * and leaves the line idle until the next start.
 */
public abstract class DeviceLine extends Bouncelet implements PlayStateBouncelet {

	public InputPort<Integer> inDevice = new InputPort<Integer>(Integer.class, "device", "Device number (0: default)", 0);
	public InputPort<Integer> inFirstChannel = new InputPort<Integer>(Integer.class, "first-channel", "Index of the first channel used", 0);
	public InputPort<Integer> inChannels = new InputPort<Integer>(Integer.class, "channels", "Number of channels used", 2);
	public InputPort<Integer> inBuffers = new InputPort<Integer>(Integer.class, "buffers", "Number of device buffers", 2);

	private PlayState playState = PlayState.STOP;
	/** First channel used and channels used, while the device is held; nbChannels is 0 else. */
	protected int firstChannel;
	protected int nbChannels;

	protected DeviceLine(String name, String description) {
		super(name, description);
	}

	/** Asks AudioIO for the device with the given number of device channels. */
	protected abstract void request(AudioIO io, int device, int nbDeviceChannels, int nbFrames, int nbBuffers) throws AudioException;

	protected abstract void release(AudioIO io);

	/** Moves one block between the device and the port. */
	protected abstract void transfer(AudioIO io, int nbFrames) throws AudioException;

	/** The block while the device is not used. */
	protected abstract void idle(int nbFrames);

	@Override
	public void cycle() {
		int nbFrames = AudioConfig.blockSize();
		if (nbChannels > 0) {
			try {
				transfer(AudioIO.instance(), nbFrames);
				return;
			} catch (AudioException ex) {
				fail(ex);
			}
		}
		idle(nbFrames);
	}

	@Override
	public void setPlayState(PlayState state, long when) {
		if (state == PlayState.PLAY && playState != PlayState.PLAY) {
			int first = inFirstChannel.read();
			try {
				request(AudioIO.instance(), inDevice.read(), first + inChannels.read(), AudioConfig.blockSize(), inBuffers.read());
				firstChannel = first;
				nbChannels = inChannels.read();
			} catch (AudioException ex) {
				fail(ex);
			}
		} else if (state != PlayState.PLAY) {
			close();
		}
		playState = state;
	}

	private void fail(AudioException ex) {
		close();
		log(GraphErrorType.DeviceError, Severity.Error, "Sound card failure: {0}", ex.getMessage());
	}

	private void close() {
		if (nbChannels > 0) {
			nbChannels = 0;
			release(AudioIO.instance());
		}
	}

	@Override
	public void dispose() {
		close();
		playState = PlayState.STOP;
	}

	@Override
	public PlayState getPlayState() {
		return playState;
	}

	@Override
	public boolean isReadyToPlay() {
		return true;
	}

	@Override
	public boolean isStopped() {
		return playState == PlayState.STOP;
	}

	/**
	 * Fits the source's channels to channel chan of nbDst: fewer source channels are repeated
	 * (mono goes to every channel), more are averaged (channels chan, chan + nbDst, ...).
	 * Frames past the source's are silent.
	 */
	protected static void fit(float[][] src, int nbSrcFrames, float[] dst, int chan, int nbDst) {
		Arrays.fill(dst, 0f);
		int n = Math.min(nbSrcFrames, dst.length);
		int count = 0;
		for (int c = chan % src.length; c < src.length; c += nbDst) {
			count++;
			for (int i = 0; i < n; i++) {
				dst[i] += src[c][i];
			}
		}
		for (int i = 0; i < n; i++) {
			dst[i] /= count;
		}
	}
}
