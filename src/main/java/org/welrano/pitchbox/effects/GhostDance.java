/*
 * Turns the source into a drifting, ghostly voice by passing it through a pitch shift, then a
 * flanger, then an echo, then to the target. An Lfo drives the pitch-shift ratio. initEngine()
 * must run before initGui(), because the sliders set the inputs of the Lfo and echo that it
 * stores.
 */
package org.welrano.pitchbox.effects;

import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.PitchShiftRollers;
import org.welrano.decklight.bouncelets.audio.effect.wave.time.Echo;
import org.welrano.decklight.bouncelets.audio.effect.wave.time.Flanger;
import org.welrano.decklight.bouncelets.signal.generators.Lfo;
import org.welrano.pitchbox.Engine;

/**
 * A ghostly voice that drifts: the pitch drifts slowly up and down, an airy flanger sweeps over
 * it and long echoes trail behind.
 */
public class GhostDance extends SoundEffect {

	/**
	 * Kept as fields because initGui() sets their inputs.
	 */
	private Lfo lfo;
	private Echo echo;

	@Override
	public void initEngine(final Engine engine) {
		// p16 is this effect's smallest block; Settings may choose a larger one.
		super.init(engine, PowerOf2.p16);

		PitchShiftRollers rollers = new PitchShiftRollers();
		Flanger flanger = new Flanger();
		this.echo = new Echo();
		this.lfo = new Lfo();

		engine.addBouncelets(this.lfo, rollers, flanger, this.echo);

		engine.connect(sourcePort, rollers.inAudio);
		engine.connect(rollers.outAudio, flanger.inAudio);
		engine.connect(flanger.outAudio, this.echo.inAudio);
		engine.connect(this.echo.outAudio, targetPort);
		// The ratio swings around the center by the depth. With a center of 1.0 and the default
		// Drift of 0.08, it moves between 0.92 and 1.08.
		engine.connect(this.lfo.outValue, rollers.inRatio);

		// One drift up and down every four seconds, around the voice's own pitch.
		engine.setInput(this.lfo.inFrequency, 0.25);
		engine.setInput(this.lfo.inCenter, 1.0);
		engine.setInput(flanger.inPreset, Flanger.Preset.JET);
		engine.setInput(this.echo.inDelay, 0.35);
	}

	@Override
	public void initGui(final Engine engine, JPanel panel) {
		// addSlider applies 0.08 at once, so the depth is set before the slider is ever moved.
		super.addDoubleSliderLinear(engine, panel, "Drift: ", 0.0, 0.2, 0.08, new SliderListener() {
			@Override
			public void apply(Engine engine, double value) {
				engine.setInput(lfo.inDepth, value);
			}
		});
		// The feedback stays below 1, so the trailing echoes always fade out.
		super.addDoubleSliderLinear(engine, panel, "Haunting: ", 0.0, 0.8, 0.5, new SliderListener() {
			@Override
			public void apply(Engine engine, double value) {
				engine.setInput(echo.inFeedback, value);
			}
		});
	}

}
