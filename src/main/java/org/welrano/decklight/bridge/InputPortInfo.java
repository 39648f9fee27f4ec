package org.welrano.decklight.bridge;

/**
 * An input port with the values a control should offer; each may be null.
 */
public interface InputPortInfo extends PortInfo {

	Object getDefaultValue();

	Object getMinValue();

	Object getMaxValue();
}
