package org.welrano.decklight.bouncelets.audio.base;

/**
 * The window a block of audio was cut with; a plain block has none.
 */
public class WindowInfo {

	private final int windowLength;
	private final WindowType windowType;

	public WindowInfo(int windowLength, WindowType windowType) {
		this.windowLength = windowLength;
		this.windowType = windowType;
	}

	/**
	 * A plain block of the given length.
	 */
	public static WindowInfo noWindow(int windowLength) {
		return new WindowInfo(windowLength, null);
	}

	public int windowLength() {
		return windowLength;
	}

	/**
	 * @return null for a plain block
	 */
	public WindowType windowType() {
		return windowType;
	}
}
