/*
 * Inserts a three-band DjEqualizer between the source and target ports, fixes its crossovers at
 * 700 and 800, and exposes its low, mid and high inputs as cube-root sliders from -96 to 0.
 */
package org.welrano.pitchbox.effects;

import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.DjEqualizer;
import org.welrano.pitchbox.Engine;

/**
 * A three-band equalizer effect (bass, middle, treble).
 */
public class GraphicEq extends SoundEffect {

	private DjEqualizer eq;

	@Override
	public void initEngine(final Engine engine) {

		super.init(engine, PowerOf2.p16);

		this.eq = new DjEqualizer();

		engine.addBouncelets(this.eq);

		engine.connect(sourcePort, this.eq.inAudio);

		engine.connect(this.eq.outAudio, targetPort);

		// default crossover frequencies
		engine.setInput(this.eq.inLowCut, 700.0);
		engine.setInput(this.eq.inHighCut, 800.0);
	}

	@Override
	public void initGui(final Engine engine, JPanel panel) {
		// Bass and treble start at -96 and middle starts at 0, so at first only the middle band is
		// left at 0.
		super.addDoubleSliderCbrt(engine, panel, this.eq.inLow, "Bass: ", -96.0, 0.0, -96.0);
		super.addDoubleSliderCbrt(engine, panel, this.eq.inMid, "Middle: ", -96.0, 0.0, 0.0);
		super.addDoubleSliderCbrt(engine, panel, this.eq.inHigh, "Treble: ", -96.0, 0.0, -96.0);
	}

}
