package org.welrano.pitchbox.effects;

import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.DjEqualizer;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Detune;
import org.welrano.decklight.bouncelets.signal.generators.Lfo;
import org.welrano.pitchbox.Engine;

/**
 * A muffled, bubbling sound: every frequency is shifted up and down by a fast sine, which makes
 * it bubble, and the treble is cut away, which muffles it.
 */
public class Water extends SoundEffect {

	private Lfo lfo;
	private DjEqualizer eq;

	@Override
	public void initEngine(final Engine engine) {
		super.init(engine, PowerOf2.p16);

		Detune detune = new Detune();
		this.eq = new DjEqualizer();
		this.lfo = new Lfo();

		engine.addBouncelets(this.lfo, detune, this.eq);

		engine.connect(sourcePort, detune.inAudio);
		engine.connect(detune.outAudio, this.eq.inAudio);
		engine.connect(this.eq.outAudio, targetPort);
		engine.connect(this.lfo.outValue, detune.inShift);

		// Shifts of up to 50 Hz either way; the bands split at 500 Hz and 1500 Hz.
		engine.setInput(this.lfo.inCenter, 0.0);
		engine.setInput(this.lfo.inDepth, 50.0);
		engine.setInput(this.eq.inLowCut, 500.0);
		engine.setInput(this.eq.inHighCut, 1500.0);
		engine.setInput(this.eq.inMid, -6.0);
	}

	@Override
	public void initGui(final Engine engine, JPanel panel) {
		super.addDoubleSliderLog(engine, panel, this.lfo.inFrequency, "Bubbles: ", 1.0, 20.0, 6.0);
		super.addDoubleSliderCbrt(engine, panel, this.eq.inHigh, "Treble: ", -96.0, 0.0, -40.0);
	}

}
