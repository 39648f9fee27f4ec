package org.welrano.pitchbox.effects;

import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.DjEqualizer;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.PitchShiftRollers;
import org.welrano.decklight.bouncelets.signal.generators.Lfo;
import org.welrano.pitchbox.Engine;

/**
 * A whining, wavering voice: pitched up, the pitch wavering five times a second, the bass cut
 * away so that it sounds thin.
 */
public class Miserablize extends SoundEffect {

	private Lfo lfo;

	@Override
	public void initEngine(final Engine engine) {
		super.init(engine, PowerOf2.p16);

		PitchShiftRollers rollers = new PitchShiftRollers();
		DjEqualizer eq = new DjEqualizer();
		this.lfo = new Lfo();

		engine.addBouncelets(this.lfo, rollers, eq);

		engine.connect(sourcePort, rollers.inAudio);
		engine.connect(rollers.outAudio, eq.inAudio);
		engine.connect(eq.outAudio, targetPort);
		// The ratio is the sine's value, which the Whine and Waver sliders set.
		engine.connect(this.lfo.outValue, rollers.inRatio);

		engine.setInput(this.lfo.inFrequency, 5.0);
		engine.setInput(eq.inLowCut, 400.0);
		engine.setInput(eq.inLow, -18.0);
	}

	@Override
	public void initGui(final Engine engine, JPanel panel) {
		super.addDoubleSliderLog(engine, panel, this.lfo.inCenter, "Whine: ", 1.0, 1.6, 1.25);
		super.addDoubleSliderLinear(engine, panel, "Waver: ", 0.0, 0.1, 0.04, new SliderListener() {
			@Override
			public void apply(Engine engine, double value) {
				engine.setInput(lfo.inDepth, value);
			}
		});
	}

}
