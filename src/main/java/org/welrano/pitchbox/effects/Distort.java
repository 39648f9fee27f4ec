/*
 * Builds one of three distortion chains from the mode field: an Octaver at strength 0.5, an
 * Octaver at strength 1.0, or a Saturate followed by a Gain with input -4.0. The GUI combo stores
 * a new mode and calls rebuildEngine, so the chain that initEngine builds follows the combo
 * selection.
 */
package org.welrano.pitchbox.effects;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.base.Gain;
import org.welrano.decklight.bouncelets.audio.effect.wave.amplitude.Saturate;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Octaver;
import org.welrano.pitchbox.Engine;

/**
 * An effect distorting the sound.
 */
public class Distort extends SoundEffect {

	// 0: half wave, 1: full wave, 2: saturate
	private int mode;

	@Override
	public void initEngine(final Engine engine) {

		super.init(engine, PowerOf2.p16);

		// A mode outside 0 to 2 adds no bouncelet and connects nothing; the combo only offers
		// indexes 0 to 2.
		if (mode == 0) {
			Octaver octaver = new Octaver();

			engine.addBouncelets(octaver);

			engine.connect(sourcePort, octaver.inAudio);

			engine.connect(octaver.outAudio, targetPort);

			engine.setInput(octaver.inStrength, 0.5);
		}
		else if (mode == 1) {
			Octaver octaver = new Octaver();

			engine.addBouncelets(octaver);

			engine.connect(sourcePort, octaver.inAudio);

			engine.connect(octaver.outAudio, targetPort);

			engine.setInput(octaver.inStrength, 1.0);
		}
		else if (mode == 2) {
			Saturate saturate = new Saturate();
			Gain gain = new Gain();

			engine.addBouncelets(saturate, gain);

			engine.connect(sourcePort, saturate.inAudio);
			engine.connect(saturate.outAudio, gain.inAudio);
			engine.connect(gain.outAudio, targetPort);

			engine.setInput(gain.inGain, -4.0);
		}
	}

	@Override
	public void initGui(final Engine engine, JPanel panel) {
		JLabel label = new JLabel("Type: ");
		panel.add(label);

		final JComboBox combo = new JComboBox(new String[]{"Half Wave", "Full Wave", "Saturate"});
		panel.add(combo);

		// The index is set before the listener is added, so showing the current mode does not
		// trigger a rebuild.
		combo.setSelectedIndex(mode);
		combo.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// Selection events from a disabled combo are ignored and leave mode unchanged.
				if (! combo.isEnabled())
					return;

				mode = combo.getSelectedIndex();
				rebuildEngine(engine);
			}
		});
	}

}
