package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import java.util.Random;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.ports.InputPort;

/**
 * Keeps each bin's magnitude and replaces its phase. Random phases take the pitch away (a
 * whisper). Zero phases, counted from the middle of the window, make every frame the same pulse,
 * so the sound repeats at the hop rate (a flat robot voice).
 */
public class PhaseEraser extends Bouncelet {

	public enum Mode {
		RANDOM, ZERO
	}

	public InSpectrum inSpectrum = new InSpectrum("in", "Input spectrum");
	public OutSpectrum outSpectrum = new OutSpectrum("out", "Output spectrum");
	public InputPort<Mode> inMode = new InputPort<Mode>(Mode.class, "mode", "Random phases (whisper) or zero phases (robot)", Mode.RANDOM);

	private final SpectrumData spectrum = new SpectrumData();
	private final Random random = new Random();

	public PhaseEraser() {
		super("audio.effect.spectrum.pitch.phase-eraser", "Random or zero phases");
	}

	@Override
	public void cycle() {
		SpectrumData in = inSpectrum.read();
		spectrum.frames.clear();
		if (in != null) {
			spectrum.copySizes(in);
			boolean zero = inMode.read() == Mode.ZERO;
			// Frames of random phase add up by power, not by amplitude: sqrt(overlap) keeps the level.
			double gain = zero ? 1.0 : Math.sqrt(in.overlap);
			for (float[][] frame : in.frames) {
				float[][] result = new float[frame.length][];
				for (int chan = 0; chan < frame.length; chan++) {
					float[] bins = frame[chan];
					float[] out = new float[bins.length];
					for (int k = 0; k < bins.length / 2; k++) {
						double magnitude = gain * Math.hypot(bins[2 * k], bins[2 * k + 1]);
						// a phase of pi k puts the frame's time origin in the middle of the window
						double phase = zero ? Math.PI * (k & 1) : 2 * Math.PI * random.nextDouble();
						out[2 * k] = (float) (magnitude * Math.cos(phase));
						out[2 * k + 1] = (float) (magnitude * Math.sin(phase));
					}
					result[chan] = out;
				}
				spectrum.frames.add(result);
			}
		}
		outSpectrum.write(spectrum);
	}
}
