package org.welrano.decklight.bouncelets.audio.effect.wave;

import java.util.Arrays;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

/**
 * An effect turning each block of its audio input into a block of the same size without delay:
 * silence until the input has a block, the input's latency passed on.
 */
public abstract class WaveEffect extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	public WaveEffect(String name, String description) {
		super(name, description);
	}

	@Override
	public void cycle() {
		WaveData in = inAudio.read();
		if (in == null) {
			int nbFrames = AudioConfig.blockSize();
			outAudio.prepare(1, nbFrames, WindowInfo.noWindow(nbFrames));
			Arrays.fill(outAudio.get().data[0], 0f);
			return;
		}
		outAudio.prepare(in.nbChannels, in.nbFrames, in.window);
		WaveData out = outAudio.get();
		out.latency = in.latency;
		process(in.data, out.data, in.nbFrames);
	}

	/**
	 * Fills every frame of out from in, one array per channel. State kept per channel must
	 * follow the number of channels, which may change between blocks.
	 */
	protected abstract void process(float[][] in, float[][] out, int nbFrames);
}
