package org.welrano.decklight.bouncelets.audio.effect.base;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.ports.InDouble;

/**
 * Amplifies a wave by a gain in dB, ramping to a new gain over one block as Volume does.
 */
public class Gain extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InDouble inGain = new InDouble("gain", "Gain [dB]", 0.0, -60.0, 24.0);
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	private double factor = Double.NaN;

	public Gain() {
		super("audio.effect.base.gain", "Amplify an audio wave");
	}

	@Override
	public void cycle() {
		factor = Volume.scale(inAudio.read(), outAudio, factor, AudioMath.dbToLevel(inGain.read()));
	}
}
