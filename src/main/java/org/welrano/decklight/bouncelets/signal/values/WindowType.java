/*
 * Passes a window type from input to output, copying it in a cycle only when the input reports a
 * new value. Its input offers no min or max, so both stay null.
 */
package org.welrano.decklight.bouncelets.signal.values;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * A window type value, handed from its input to its output.
 */
public class WindowType extends Bouncelet {

	/**
	 * The enum is fully qualified because this class's own simple name, WindowType, hides it.
	 */
	public InputPort<org.welrano.decklight.bouncelets.audio.base.WindowType> inData;
	public OutputPort<org.welrano.decklight.bouncelets.audio.base.WindowType> outData;

	public WindowType() {
		// The default is Hann, and both ports are named value.
		this("value", "Window type", org.welrano.decklight.bouncelets.audio.base.WindowType.Hann);
	}

	/**
	 * @param name name of both ports
	 */
	public WindowType(String name, String description, org.welrano.decklight.bouncelets.audio.base.WindowType defaultValue) {
		super("signal.values.window-type", "Window type value");
		inData = new InputPort<org.welrano.decklight.bouncelets.audio.base.WindowType>(org.welrano.decklight.bouncelets.audio.base.WindowType.class, name, description, defaultValue);
		outData = new OutputPort<org.welrano.decklight.bouncelets.audio.base.WindowType>(org.welrano.decklight.bouncelets.audio.base.WindowType.class, name, description);
	}

	@Override
	public void cycle() {
		if (inData.isModified()) {
			outData.write(inData.read());
		}
	}
}
