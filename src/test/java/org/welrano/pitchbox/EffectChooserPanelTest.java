/*
 * Plays a recorded buzz through every effect button of EffectChooserPanel, firing each button's
 * action directly. It checks that the played output reaches an RMS of at least 0.01 and that each
 * effect other than Normal puts controls into the panel.
 */
package org.welrano.pitchbox;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.junit.Test;
import org.welrano.AudioTestUtils;
import org.welrano.pitchbox.effects.Normal;

public class EffectChooserPanelTest {

	/** Each of the 19 buttons, selected through the panel's own actionPerformed, plays its effect. */
	@Test
	public void everyButtonStartsAnEffectThatPlaysAndShowsItsControls() throws Exception {
		float[] buzz = new float[44100 * 8];
		// Twenty harmonics of 150 Hz, the h-th at amplitude 0.3/h, reaching up to 3000 Hz, over 8
		// s.
		for (int h = 1; h <= 20; h++) {
			float[] harmonic = AudioTestUtils.tones(44100, 8, 0.3 / h, 150 * h)[0];
			for (int i = 0; i < buzz.length; i++) {
				buzz[i] += harmonic[i];
			}
		}
		// Starting and stopping a Normal run writes the buzz as the recorded input and leaves
		// EffectRun's settings (mono, 44.1 kHz) in place for the chooser.
		new EffectRun(new Normal(), buzz).stop();
		EffectChooserPanel chooser = new EffectChooserPanel();
		JPanel controls = new JPanel();
		chooser.setControlPanel(controls);
		chooser.setAudioInActive(true);
		int buttons = 0;
		for (Component component : chooser.getComponents()) {
			// Every child of the chooser must be a toggle button, or the cast fails.
			JToggleButton button = (JToggleButton) component;
			chooser.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getText()));
			EffectRun.waitForPlaying();
			float[] out = EffectRun.readRaw(EffectRun.PLAY, 1)[0];
			long end = System.currentTimeMillis() + 3000;
			// Polls for up to 3 s; the condition is negated so that a NaN RMS also keeps the
			// polling going.
			while (!(AudioTestUtils.rms(out, 0, out.length) >= 0.01) && System.currentTimeMillis() < end) {
				Thread.sleep(100);
				out = EffectRun.readRaw(EffectRun.PLAY, 1)[0];
			}
			assertTrue(button.getText() + " plays", AudioTestUtils.rms(out, 0, out.length) >= 0.01);
			JPanel panel = (JPanel) controls.getComponent(0);
			assertTrue(button.getText() + " shows its controls", button.getText().equals("Normal") || panel.getComponentCount() > 0);
			buttons++;
		}
		chooser.stop();
		assertTrue(buttons == 19);
	}
}
