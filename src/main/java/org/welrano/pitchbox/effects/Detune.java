/*
 * Places a single pitch Detune bouncelet between the source and target ports and exposes its shift
 * input as a cube-root slider from -500 to 500, starting at -140.
 */
package org.welrano.pitchbox.effects;

import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.pitchbox.Engine;

/**
 * An effect detuning the sound.
 */
public class Detune extends SoundEffect {

	/**
	 * The field uses the fully qualified name because this class has the same simple name.
	 */
	private org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Detune detune;

	@Override
	public void initEngine(final Engine engine) {
		super.init(engine, PowerOf2.p16);

		this.detune = new org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Detune();

		engine.addBouncelets(this.detune);

		engine.connect(sourcePort, this.detune.inAudio);

		engine.connect(this.detune.outAudio, targetPort);
	}

	@Override
	public void initGui(final Engine engine, JPanel panel) {
		// Uses the detune field set in initEngine, so initEngine must run first.
		super.addDoubleSliderCbrt(engine, panel, this.detune.inShift, "Shift amount: ", -500.0, 500.0, -140.0);
	}

}
