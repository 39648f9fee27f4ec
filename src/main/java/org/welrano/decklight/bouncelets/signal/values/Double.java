/*
 * Hands a number on from input to output, writing the output only in cycles where the input has a
 * new value.
 */
package org.welrano.decklight.bouncelets.signal.values;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * A number, handed from its input to its output.
 */
public class Double extends Bouncelet {

	public InputPort<java.lang.Double> inDouble = new InputPort<java.lang.Double>(java.lang.Double.class, "in", "Value", 1.0);
	public OutputPort<java.lang.Double> outDouble = new OutputPort<java.lang.Double>(java.lang.Double.class, "out", "Value");

	public Double() {
		super("signal.values.double", "Number value");
	}

	@Override
	public void cycle() {
		// Input ports start out modified, so the first cycle passes on the default 1.0.
		if (inDouble.isModified()) {
			outDouble.write(inDouble.read());
		}
	}
}
