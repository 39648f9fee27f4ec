package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

/**
 * Spectral synthesis of what WaveToSharp analysed: SpectrumToWave's synthesis, with the
 * synthesis window of the mode that made the spectrum (see {@link HqxMode}), at the block size
 * the server had when this was made.
 */
public class SharpToWave extends Bouncelet {

	public InSpectrum inSpectrum = new InSpectrum("in", "Input spectrum");
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	private final SpectrumToWave.Synthesizer synthesizer = new SpectrumToWave.Synthesizer();

	public SharpToWave() {
		super("audio.convert.format.sharp2wave", "Spectrum to audio wave, by mode");
	}

	@Override
	public void cycle() {
		SpectrumData spectrum = inSpectrum.read();
		if (spectrum != null) {
			synthesizer.inWindow.write(HqxMode.synthesisWindow(spectrum.windowSize, spectrum.overlap));
		}
		synthesizer.inSpectrum.write(spectrum);
		synthesizer.cycle();
		outAudio.write(synthesizer.outAudio.get());
	}
}
