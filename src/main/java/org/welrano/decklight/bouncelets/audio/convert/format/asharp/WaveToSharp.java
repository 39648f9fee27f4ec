/*
 * Turns audio into a spectrum by driving an inner WaveToSpectrum.Analyzer, whose ports this class
 * fills itself. Each cycle it copies the chosen mode's window size and overlap and the input audio
 * into the analyzer, runs the analyzer, then forwards the analyzer's spectrum. The Hann window
 * type is written only once, in the constructor.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.ports.InputPort;

/**
 * Spectral analysis set by a mode: WaveToSpectrum's analysis with the mode's window size and
 * overlap and a Hann window.
 */
public class WaveToSharp extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public OutSpectrum outSpectrum = new OutSpectrum("out", "Output spectrum");
	public InputPort<HqxMode> inMode = new InputPort<HqxMode>(HqxMode.class, "mode", "Analysis mode", HqxMode.DOUBLE_LOW);

	private final WaveToSpectrum.Analyzer analyzer = new WaveToSpectrum.Analyzer();

	public WaveToSharp() {
		super("audio.convert.format.wave2sharp", "Audio wave to spectrum, by mode");
		analyzer.inWindowType.write(WindowType.Hann);
	}

	@Override
	public void cycle() {
		HqxMode mode = inMode.read();
		// The mode's sizes are written before the analyzer's cycle, so a mode change applies to
		// the audio of this same cycle.
		analyzer.inWindowSize.write(mode.getWindowSize());
		analyzer.inOverlap.write(mode.getOverlap());
		analyzer.inAudio.write(inAudio.read());
		analyzer.cycle();
		outSpectrum.write(analyzer.outSpectrum.read());
	}

	public InAudio getInAudio() {
		return inAudio;
	}

	public OutSpectrum getOutSpectrum() {
		return outSpectrum;
	}

	public InputPort<HqxMode> getInMode() {
		return inMode;
	}
}
