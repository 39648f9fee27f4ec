/*
 * Output port carrying ShapeData; it adds nothing to OutputPort beyond fixing the value type.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.ShapeData;
import org.welrano.decklight.ports.OutputPort;

public class OutShape extends OutputPort<ShapeData> {

	public OutShape(String name, String description) {
		super(ShapeData.class, name, description);
	}
}
