package org.welrano.pitchbox.effects;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PhaseEraser;
import org.welrano.pitchbox.Engine;

/**
 * A flat robot voice: every bin keeps its magnitude and its phase is zeroed each hop, so the
 * sound repeats once a hop. The hop sets the robot's pitch: 512, 256 or 128 frames (about 86,
 * 172 or 345 Hz at 44.1 kHz), one block, with a window of 4 hops.
 */
public class Robotize extends SoundEffect {

	/** Index of the Pitch combo: 0 Low, 1 Middle, 2 High. */
	private int mode = 1;

	@Override
	public void initEngine(final Engine engine) {
		PowerOf2[] hops = { PowerOf2.p512, PowerOf2.p256, PowerOf2.p128 };
		PowerOf2[] windows = { PowerOf2.p2048, PowerOf2.p1024, PowerOf2.p512 };
		super.init(engine, hops[mode]);

		PhaseEraser eraser = new PhaseEraser();
		super.addFourierEffect(engine, eraser, windows[mode]);
		engine.setInput(eraser.inMode, PhaseEraser.Mode.ZERO);
	}

	@Override
	public void initGui(final Engine engine, JPanel panel) {
		JLabel label = new JLabel("Pitch: ");
		panel.add(label);

		final JComboBox combo = new JComboBox(new String[]{"Low", "Middle", "High"});
		panel.add(combo);

		// Selected before the listener is added, so restoring the mode does not trigger a rebuild.
		combo.setSelectedIndex(mode);
		combo.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				if (! combo.isEnabled())
					return;

				mode = combo.getSelectedIndex();
				rebuildEngine(engine);
			}
		});
	}

}
