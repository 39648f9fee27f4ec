package org.welrano.decklight.bouncelets.audio.base;

/**
 * The sample rates a sound card line is opened with.
 */
public enum SampleRate {
	r44100(44100), r48000(48000);

	private final int value;

	private SampleRate(int value) {
		this.value = value;
	}

	/**
	 * @throws IllegalArgumentException for an unknown rate
	 */
	public static SampleRate fromValue(int value) {
		for (SampleRate rate : values()) {
			if (rate.value == value) {
				return rate;
			}
		}
		throw new IllegalArgumentException("Unsupported sample rate: " + value);
	}

	public int value() {
		return value;
	}
}
