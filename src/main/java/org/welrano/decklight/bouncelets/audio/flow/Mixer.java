/*
 * Sums two audio waves frame by frame, scaled by 0.5 when normalized is true. The channel and
 * frame counts come from the inputs, and sample() covers a missing input, a shorter one or one
 * with fewer channels.
 */
package org.welrano.decklight.bouncelets.audio.flow;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.ports.InputPort;

/**
 * Adds two waves; normalized, the sum is halved. A mono input goes to every channel of a
 * stereo one, and a missing input counts as silence.
 */
public class Mixer extends Bouncelet {

	public InAudio inAudio1 = new InAudio("in1", "First input wave");
	public InAudio inAudio2 = new InAudio("in2", "Second input wave");
	public InputPort<Boolean> inNormalized = new InputPort<Boolean>(Boolean.class, "normalized", "Halve the sum", true);
	public OutAudio outAudio = new OutAudio("out", "Mixed wave");

	public Mixer() {
		super("audio.flow.mixer", "Mix two audio waves");
	}

	@Override
	public void cycle() {
		WaveData a = inAudio1.read();
		WaveData b = inAudio2.read();
		// A missing input counts as one channel, so at least one channel always comes out.
		int nbChannels = Math.max(a == null ? 1 : a.nbChannels, b == null ? 1 : b.nbChannels);
		// The frame count follows the first input when present: frames of the second beyond it are
		// dropped, and a shorter second input is padded with zeros by sample().
		int nbFrames = a != null ? a.nbFrames : b != null ? b.nbFrames : AudioConfig.blockSize();
		outAudio.prepare(nbChannels, nbFrames, WindowInfo.noWindow(nbFrames));
		WaveData out = outAudio.get();
		float gain = inNormalized.read() ? 0.5f : 1f;
		for (int chan = 0; chan < nbChannels; chan++) {
			float[] result = out.data[chan];
			for (int i = 0; i < nbFrames; i++) {
				result[i] = gain * (sample(a, chan, i) + sample(b, chan, i));
			}
		}
		out.latency = Math.max(a == null ? 0 : a.latency, b == null ? 0 : b.latency);
	}

	private static float sample(WaveData wave, int chan, int i) {
		if (wave == null || i >= wave.nbFrames) {
			return 0f;
		}
		// Channels past the wave's last one repeat its last one, so a mono wave mixed with a
		// stereo one feeds both output channels from its channel 0.
		return wave.data[Math.min(chan, wave.nbChannels - 1)][i];
	}
}
