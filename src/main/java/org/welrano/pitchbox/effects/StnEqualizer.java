package org.welrano.pitchbox.effects;

import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.StnFilter;
import org.welrano.pitchbox.Engine;

/**
 * The Sines, Transients and Noise of the sound, each with its own level. The 2048 window tells
 * apart the harmonics of a voice; the block is one hop of it.
 */
public class StnEqualizer extends SoundEffect {

	private StnFilter stn;

	@Override
	public void initEngine(final Engine engine) {
		super.init(engine, PowerOf2.p512);

		this.stn = new StnFilter();
		super.addFourierEffect(engine, this.stn, PowerOf2.p2048);
	}

	@Override
	public void initGui(final Engine engine, JPanel panel) {
		// Every level starts at 0 dB, which gives the sound back unchanged.
		super.addDoubleSliderCbrt(engine, panel, this.stn.inSines, "Sines: ", -96.0, 12.0, 0.0);
		super.addDoubleSliderCbrt(engine, panel, this.stn.inTransients, "Transients: ", -96.0, 12.0, 0.0);
		super.addDoubleSliderCbrt(engine, panel, this.stn.inNoise, "Noise: ", -96.0, 12.0, 0.0);
	}

}
