/*
 * Connects the source port straight to the target port with no bouncelet between them, and adds no
 * controls.
 */
package org.welrano.pitchbox.effects;

import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.pitchbox.Engine;

public class Normal extends SoundEffect {

	@Override
	public void initEngine(final Engine engine) {
		super.init(engine, PowerOf2.p16);

		engine.connect(sourcePort, targetPort);
	}

	@Override
	public void initGui(final Engine engine, JPanel panel) {
	}

}
