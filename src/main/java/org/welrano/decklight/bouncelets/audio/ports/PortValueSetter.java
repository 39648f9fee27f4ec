package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.ports.InputPort;

/**
 * Takes the settings a preset asks for: the spectral analysis around a bouncelet, and the values
 * of its ports.
 */
public interface PortValueSetter {

	void setBlockSize(PowerOf2 blockSize);

	void setOverlap(PowerOf2 overlap);

	void setAnalysisWindow(WindowType window);

	void setSynthesisWindow(WindowType window);

	<T> void setPortValue(InputPort<T> port, T value);
}
