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
 * The voice without its pitch: every bin keeps its magnitude and gets a random phase. The shorter
 * the window, the less pitch is left; the window is always 4 blocks long.
 */
public class Whisperize extends SoundEffect {

	/** Index of the Grain combo: 0 Fine, 1 Medium, 2 Coarse. */
	private int mode = 1;

	@Override
	public void initEngine(final Engine engine) {
		PowerOf2[] blocks = { PowerOf2.p64, PowerOf2.p128, PowerOf2.p256 };
		PowerOf2[] windows = { PowerOf2.p256, PowerOf2.p512, PowerOf2.p1024 };
		super.init(engine, blocks[mode]);

		PhaseEraser eraser = new PhaseEraser();
		super.addFourierEffect(engine, eraser, windows[mode]);
		engine.setInput(eraser.inMode, PhaseEraser.Mode.RANDOM);
	}

	@Override
	public void initGui(final Engine engine, JPanel panel) {
		JLabel label = new JLabel("Grain: ");
		panel.add(label);

		final JComboBox combo = new JComboBox(new String[]{"Fine", "Medium", "Coarse"});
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
