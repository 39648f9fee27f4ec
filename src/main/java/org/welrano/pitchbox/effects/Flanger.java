/*
 * Runs the source through a time-domain Flanger and then a Volume stage to the target, and offers
 * a combo box that chooses the flanger preset. initGui depends on the flanger field created in
 * initEngine.
 */
package org.welrano.pitchbox.effects;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.pitchbox.Engine;

/**
 * A flanger effect with selectable presets.
 */
public class Flanger extends SoundEffect {

	/**
	 * The field uses the fully qualified name because this class has the same simple name.
	 */
	private org.welrano.decklight.bouncelets.audio.effect.wave.time.Flanger flanger;

	@Override
	public void initEngine(final Engine engine) {
		super.init(engine, PowerOf2.p16);

		this.flanger = new org.welrano.decklight.bouncelets.audio.effect.wave.time.Flanger();
		Volume volume = new Volume();

		engine.addBouncelets(this.flanger, volume);

		// The output after flanging is scaled by √2 ≈ 1.414.
		engine.setInput(volume.inVolume, Math.sqrt(2.0));

		engine.connect(sourcePort, this.flanger.inAudio);
		engine.connect(this.flanger.outAudio, volume.inAudio);
		engine.connect(volume.outAudio, targetPort);
	}

	@Override
	public void initGui(final Engine engine, JPanel panel) {
		JLabel label = new JLabel("Type: ");
		panel.add(label);

		final JComboBox combo = new JComboBox(org.welrano.decklight.bouncelets.audio.effect.wave.time.Flanger.Preset.values());
		panel.add(combo);

		combo.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				Object item = combo.getSelectedItem();
				// The combo items are Flanger.Preset constants, so the cast holds.
				engine.setInput(flanger.inPreset, (org.welrano.decklight.bouncelets.audio.effect.wave.time.Flanger.Preset)item);
			}
		});

		// The listener is added before this call, so moving to the third preset fires it and sends
		// that preset to the engine. This requires at least three presets.
		combo.setSelectedIndex(2);
	}

}
