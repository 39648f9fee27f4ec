package org.welrano.decklight.bouncelets.audio.base;

public class AudioMath {

	/**
	 * Amplitude factor of a level in dB: 0 dB gives 1, -20 dB gives 0.1.
	 */
	public static double dbToLevel(double db) {
		return Math.pow(10.0, db / 20.0);
	}

	/**
	 * Level in dB of an amplitude factor; 0 gives negative infinity.
	 */
	public static double levelToDb(double level) {
		return 20.0 * Math.log10(level);
	}
}
