/*
 * Captures interleaved blocks from the sound card, splits out the line's channels and outputs them
 * as an audio wave plus the block's peak level in dB. transfer records and mixes into reused
 * buffers, idle writes a silent block and a -200 dB floor, and request and release open and close
 * capture at the configured sample rate.
 */
package org.welrano.decklight.bouncelets.audio.line;

import java.util.Arrays;

import org.welrano.decklight.audio.device.AudioException;
import org.welrano.decklight.audio.device.AudioIO;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Records the sound card while the server plays, silence else; mono mixes the recorded
 * channels down to one. Also gives the peak level of each block.
 */
public class LineIn extends DeviceLine {

	public InputPort<Boolean> inMono = new InputPort<Boolean>(Boolean.class, "mono", "Mix the recorded channels down to one", false);
	public OutAudio outAudio = new OutAudio("out", "Recorded audio wave");
	public OutputPort<Double> outLevel = new OutputPort<Double>(Double.class, "level", "Peak level of the last block [dB]");

	/**
	 * Reused between blocks and reallocated only when the frame or channel count changes.
	 */
	private float[] samples = new float[0];
	private float[][] channels = new float[0][0];

	public LineIn() {
		super("audio.line.device.line-in", "Record audio from the sound card");
	}

	@Override
	protected void request(AudioIO io, int device, int nbDeviceChannels, int nbFrames, int nbBuffers) throws AudioException {
		io.requestCapture(device, nbDeviceChannels, AudioConfig.getSampleRate(), nbFrames, nbBuffers);
	}

	@Override
	protected void release(AudioIO io) {
		io.releaseCapture();
	}

	@Override
	protected void transfer(AudioIO io, int nbFrames) throws AudioException {
		// Each interleaved frame holds every device channel up to the line's last one; for example
		// firstChannel 2 and nbChannels 2 give 4 samples a frame.
		int nbDeviceChannels = firstChannel + nbChannels;
		if (samples.length != nbFrames * nbDeviceChannels) {
			samples = new float[nbFrames * nbDeviceChannels];
		}
		if (channels.length != nbChannels || channels[0].length != nbFrames) {
			channels = new float[nbChannels][nbFrames];
		}
		io.record(samples, 0, samples.length);
		float peak = 0f;
		for (int chan = 0; chan < nbChannels; chan++) {
			float[] data = channels[chan];
			// Frame i of this channel sits at (firstChannel + chan) + i * nbDeviceChannels; with
			// firstChannel 1 and 3 device channels, channel 0 reads indexes 1, 4, 7.
			int j = firstChannel + chan;
			for (int i = 0; i < nbFrames; i++) {
				data[i] = samples[j];
				j += nbDeviceChannels;
				// The peak is taken over every recorded line channel, before any mono mixing.
				peak = Math.max(peak, Math.abs(data[i]));
			}
		}
		int nbOut = inMono.read() ? 1 : nbChannels;
		outAudio.prepare(nbOut, nbFrames, WindowInfo.noWindow(nbFrames));
		WaveData wave = outAudio.get();
		for (int chan = 0; chan < nbOut; chan++) {
			fit(channels, nbFrames, wave.data[chan], chan, nbOut);
		}
		// A silent block with peak 0 reports -200 dB instead of converting zero.
		outLevel.write(peak > 0f ? AudioMath.levelToDb(peak) : -200.0);
	}

	@Override
	protected void idle(int nbFrames) {
		// The channel count comes from the inChannels port here, not from nbChannels.
		int nbOut = inMono.read() ? 1 : inChannels.read();
		outAudio.prepare(nbOut, nbFrames, WindowInfo.noWindow(nbFrames));
		for (float[] data : outAudio.get().data) {
			Arrays.fill(data, 0f);
		}
		outLevel.write(-200.0);
	}

	@Override
	public boolean isSource() {
		return true;
	}
}
