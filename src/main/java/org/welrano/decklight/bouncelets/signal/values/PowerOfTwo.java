/*
 * Passes a power-of-two value from input to output, copying it in a cycle only when the input
 * reports a new value. The constructors choose the name both ports share, the default and the
 * range a control should offer.
 */
package org.welrano.decklight.bouncelets.signal.values;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * A power of two value, handed from its input to its output.
 */
public class PowerOfTwo extends Bouncelet {

	public InputPort<PowerOf2> inData;
	public OutputPort<PowerOf2> outData;

	public PowerOfTwo() {
		this("value", "Power of two", PowerOf2.p1024);
	}

	/**
	 * @param name name of both ports
	 */
	public PowerOfTwo(String name, String description, PowerOf2 defaultValue) {
		// The range defaults to p1 through p65536.
		this(name, description, defaultValue, PowerOf2.p1, PowerOf2.p65536);
	}

	public PowerOfTwo(String name, String description, PowerOf2 defaultValue, final PowerOf2 minValue, final PowerOf2 maxValue) {
		super("signal.values.power-of-two", "Power of two value");
		// An anonymous subclass makes the input report the given bounds, where the plain InputPort
		// reports null for both.
		inData = new InputPort<PowerOf2>(PowerOf2.class, name, description, defaultValue) {
			@Override
			public PowerOf2 getMinValue() {
				return minValue;
			}

			@Override
			public PowerOf2 getMaxValue() {
				return maxValue;
			}
		};
		outData = new OutputPort<PowerOf2>(PowerOf2.class, name, description);
	}

	@Override
	public void cycle() {
		if (inData.isModified()) {
			outData.write(inData.read());
		}
	}
}
