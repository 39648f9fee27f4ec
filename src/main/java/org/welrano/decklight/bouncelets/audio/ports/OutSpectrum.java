/*
 * Output port carrying SpectrumData; it adds nothing to OutputPort beyond fixing the value type.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.ports.OutputPort;

public class OutSpectrum extends OutputPort<SpectrumData> {

	public OutSpectrum(String name, String description) {
		super(SpectrumData.class, name, description);
	}
}
