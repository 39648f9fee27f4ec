package org.welrano.decklight.bouncelets.audio.ports;

/**
 * A preset of a bouncelet, applied through a PortValueSetter.
 *
 * @param <B> bouncelet type
 */
public interface Presetter<B> {
	void apply(B bouncelet, PortValueSetter setter);
}
