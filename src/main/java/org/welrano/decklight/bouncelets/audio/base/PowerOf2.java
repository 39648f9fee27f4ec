package org.welrano.decklight.bouncelets.audio.base;

/**
 * The powers of two from 1 to 65536, in increasing order.
 */
public enum PowerOf2 {
	p1, p2, p4, p8, p16, p32, p64, p128, p256, p512, p1024, p2048, p4096, p8192, p16384, p32768, p65536;

	/**
	 * @throws IllegalArgumentException when the value is no power of two in the range
	 */
	public static PowerOf2 fromInt(int value) {
		for (PowerOf2 p : values()) {
			if (p.intValue() == value) {
				return p;
			}
		}
		throw new IllegalArgumentException("Not a power of two from 1 to 65536: " + value);
	}

	public int intValue() {
		return 1 << ordinal();
	}

	public int getLog2() {
		return ordinal();
	}
}
