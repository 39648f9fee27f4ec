package org.welrano.decklight.bouncelets.audio.line;

import java.util.Arrays;

import org.welrano.decklight.audio.device.AudioException;
import org.welrano.decklight.audio.device.AudioIO;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;

/**
 * Plays its input to the sound card while the server plays, its channels fitted to the line's:
 * a mono input goes to every channel, more channels than the line's are averaged.
 */
public class LineOut extends DeviceLine {

	public InAudio inAudio = new InAudio("in", "Audio wave to play");

	private float[][] blocks = new float[0][0];

	public LineOut() {
		super("audio.line.device.line-out", "Play audio to the sound card");
	}

	@Override
	protected void request(AudioIO io, int device, int nbDeviceChannels, int nbFrames, int nbBuffers) throws AudioException {
		io.requestPlayBack(device, nbDeviceChannels, AudioConfig.getSampleRate(), nbFrames, nbBuffers);
	}

	@Override
	protected void release(AudioIO io) {
		io.releasePlayBack();
	}

	@Override
	protected void transfer(AudioIO io, int nbFrames) throws AudioException {
		if (blocks.length != firstChannel + nbChannels || blocks[0].length != nbFrames) {
			blocks = new float[firstChannel + nbChannels][nbFrames];
		}
		WaveData wave = inAudio.read();
		for (int chan = 0; chan < nbChannels; chan++) {
			if (wave == null) {
				Arrays.fill(blocks[firstChannel + chan], 0f);
			} else {
				fit(wave.data, wave.nbFrames, blocks[firstChannel + chan], chan, nbChannels);
			}
		}
		io.play(blocks, nbFrames);
	}

	@Override
	protected void idle(int nbFrames) {
	}
}
