package org.welrano.pitchbox.effects;

import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.DjEqualizer;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.PitchShiftRollers;
import org.welrano.decklight.bouncelets.audio.effect.wave.time.Echo;
import org.welrano.pitchbox.Engine;

/**
 * A deep, huge voice: pitched down, its bass raised, and a short echo as of a great hall.
 */
public class Thor extends SoundEffect {

	private PitchShiftRollers rollers;
	private Echo echo;

	@Override
	public void initEngine(final Engine engine) {
		super.init(engine, PowerOf2.p16);

		this.rollers = new PitchShiftRollers();
		DjEqualizer eq = new DjEqualizer();
		this.echo = new Echo();

		engine.addBouncelets(this.rollers, eq, this.echo);

		engine.connect(sourcePort, this.rollers.inAudio);
		engine.connect(this.rollers.outAudio, eq.inAudio);
		engine.connect(eq.outAudio, this.echo.inAudio);
		engine.connect(this.echo.outAudio, targetPort);

		// +6 dB below 250 Hz; the mid and high bands stay at 0 dB.
		engine.setInput(eq.inLowCut, 250.0);
		engine.setInput(eq.inLow, 6.0);
		engine.setInput(this.echo.inDelay, 0.09);
	}

	@Override
	public void initGui(final Engine engine, JPanel panel) {
		// From an octave down to about two semitones down, starting near a fifth down.
		super.addDoubleSliderLog(engine, panel, this.rollers.inRatio, "Depth: ", 0.5, 0.9, 0.7);
		super.addDoubleSliderLinear(engine, panel, "Size: ", 0.0, 0.7, 0.4, new SliderListener() {
			@Override
			public void apply(Engine engine, double value) {
				engine.setInput(echo.inFeedback, value);
			}
		});
	}

}
