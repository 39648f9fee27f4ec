/*
 * Input port carrying SpectrumData, with null as its default value until a connected output writes
 * one.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.ports.InputPort;

public class InSpectrum extends InputPort<SpectrumData> {

	public InSpectrum(String name, String description) {
		super(SpectrumData.class, name, description, null);
	}
}
