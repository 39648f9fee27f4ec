/*
 * Input port carrying ShapeData, with null as its default value until a connected output writes
 * one.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.ShapeData;
import org.welrano.decklight.ports.InputPort;

public class InShape extends InputPort<ShapeData> {

	public InShape(String name, String description) {
		super(ShapeData.class, name, description, null);
	}
}
