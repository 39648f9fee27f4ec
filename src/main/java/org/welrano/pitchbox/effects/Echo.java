package org.welrano.pitchbox.effects;

import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.pitchbox.Engine;

/**
 * Repeats of the source fading out: each repeat comes one delay after the one before, the
 * feedback times as loud.
 */
public class Echo extends SoundEffect {

	/**
	 * Fully qualified because the library class has the same simple name as this one.
	 */
	private org.welrano.decklight.bouncelets.audio.effect.wave.time.Echo echo;

	@Override
	public void initEngine(final Engine engine) {
		super.init(engine, PowerOf2.p16);

		this.echo = new org.welrano.decklight.bouncelets.audio.effect.wave.time.Echo();

		engine.addBouncelets(this.echo);

		engine.connect(sourcePort, this.echo.inAudio);
		engine.connect(this.echo.outAudio, targetPort);
	}

	@Override
	public void initGui(final Engine engine, JPanel panel) {
		super.addDoubleSliderLog(engine, panel, this.echo.inDelay, "Delay: ", 0.05, 1.5, 0.3);
		// Kept below 1 so that the repeats always fade out.
		super.addDoubleSliderLinear(engine, panel, "Feedback: ", 0.0, 0.9, 0.5, new SliderListener() {
			@Override
			public void apply(Engine engine, double value) {
				engine.setInput(echo.inFeedback, value);
			}
		});
	}

}
