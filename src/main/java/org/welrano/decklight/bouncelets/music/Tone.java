package org.welrano.decklight.bouncelets.music;

/**
 * A sound without pitch of its own: a wave in tone time, which runs at 1 per second for A 440,
 * so that the tone's base period lasts 1/440 of tone time. A Note plays it at its frequency by
 * running tone time faster or slower.
 */
public interface Tone {

	/**
	 * The sample spanning tone times from to to (one sample of output), so that a tone can
	 * average over the span and keep harmonics above half the sample rate out.
	 *
	 * @param noteOff tone time at which the note was released, -1 while it is held
	 */
	double getSample(double noteOff, double from, double to);
}
