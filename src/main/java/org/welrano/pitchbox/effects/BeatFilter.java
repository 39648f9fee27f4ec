/*
 * Inserts a spectral BeatBox effect between the base class's source and target ports and offers a
 * combo box that switches its preset. initEngine must run before initGui, because initGui writes
 * to the beatBox that initEngine creates.
 */
package org.welrano.pitchbox.effects;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.time.BeatBox;
import org.welrano.pitchbox.Engine;

/**
 * An effect filtering, extracting or boosting the beats.
 */
public class BeatFilter extends SoundEffect {

	private BeatBox beatBox;

	@Override
	public void initEngine(final Engine engine) {
		super.init(engine, PowerOf2.p512);

		beatBox = new BeatBox();
		// Registered through the base class's Fourier helper with p2048, a larger size than the
		// p512 passed to init.
		super.addFourierEffect(engine, beatBox, PowerOf2.p2048);
	}

	@Override
	public void initGui(final Engine engine, JPanel panel) {
		JLabel label = new JLabel("Effect: ");
		panel.add(label);

		// A LinkedHashMap keeps insertion order, so "Filter beats" is the first combo item and
		// matches the preset set below.
		final Map<String,BeatBox.Preset> presets = new LinkedHashMap<String,BeatBox.Preset>();
		presets.put("Filter beats", BeatBox.Preset.BeatFilter);
		presets.put("Extract beats", BeatBox.Preset.BeatExtract);
		presets.put("Boost beats", BeatBox.Preset.BeatSoftEnhance);

		final JComboBox combo = new JComboBox<>(presets.keySet().toArray());
		panel.add(combo);

		// The initial preset is set explicitly because the listener runs only when the selection
		// changes.
		engine.setInput(beatBox.inPreset, BeatBox.Preset.BeatFilter);
		combo.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				String item = (String)combo.getSelectedItem();
				if (item != null) {
					BeatBox.Preset value = presets.get(item);
					engine.setInput(beatBox.inPreset, value);
				}
			}
		});
	}

}
