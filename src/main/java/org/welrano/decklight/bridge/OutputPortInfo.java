package org.welrano.decklight.bridge;

/**
 * An output port of a bouncelet type.
 */
public interface OutputPortInfo extends PortInfo {
}
