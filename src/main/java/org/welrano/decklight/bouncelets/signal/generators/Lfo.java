package org.welrano.decklight.bouncelets.signal.generators;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.OutputPort;

/**
 * A slow sine for making a control waver or drift: one value a block, center + depth * sin,
 * its phase kept across blocks.
 */
public class Lfo extends Bouncelet {

	public InDouble inFrequency = new InDouble("frequency", "Cycles per second [Hz]", 1.0, 0.0, 50.0);
	public InDouble inCenter = new InDouble("center", "Middle value", 0.0, -1000.0, 1000.0);
	public InDouble inDepth = new InDouble("depth", "Largest distance from the middle", 1.0, 0.0, 1000.0);
	public OutputPort<Double> outValue = new OutputPort<Double>(Double.class, "out", "Value");

	/** In turns. */
	private double phase;

	public Lfo() {
		super("signal.generators.lfo", "Low frequency oscillator");
	}

	@Override
	public void cycle() {
		outValue.write(inCenter.read() + inDepth.read() * Math.sin(2 * Math.PI * phase));
		phase += inFrequency.read() * AudioConfig.blockSize() / AudioConfig.getSampleRate();
		phase -= Math.floor(phase);
	}
}
