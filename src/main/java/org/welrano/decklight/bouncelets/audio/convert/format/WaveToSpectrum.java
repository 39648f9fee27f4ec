/*
 * Turns an audio wave into a stream of spectral frames. The public class is a macro that holds one
 * Analyzer leaf and exposes its ports as its own. Each cycle the leaf writes every input frame
 * into a circular history one window long per channel. Every hop frames it windows that history,
 * oldest frame first, and transforms it, so one cycle can yield zero, one or several spectral
 * frames. The same SpectrumData object is filled and written on every cycle.
 */
package org.welrano.decklight.bouncelets.audio.convert.format;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Spectral analysis: cuts the input into windows of the window size every hop (window size /
 * overlap) frames, applies the analysis window and an FFT. Each cycle's spectrum holds the frames
 * completed in that cycle, bins 0 to size / 2.
 */
public class WaveToSpectrum extends MacroBouncelet {

	/**
	 * The leaf doing the analysis.
	 */
	public static class Analyzer extends Bouncelet {
		public InAudio inAudio = new InAudio("in", "Input audio wave");
		public InputPort<PowerOf2> inOverlap = new InputPort<PowerOf2>(PowerOf2.class, "overlap", "Overlap factor", PowerOf2.p4);
		public InputPort<PowerOf2> inWindowSize = new InputPort<PowerOf2>(PowerOf2.class, "size", "Window size", PowerOf2.p2048);
		public InputPort<WindowType> inWindowType = new InputPort<WindowType>(WindowType.class, "window", "Analysis window", WindowType.Hann);
		public OutSpectrum outSpectrum = new OutSpectrum("out", "Output spectrum");

		/**
		 * Also stores the current parameters, which the reset check compares against.
		 */
		private final SpectrumData spectrum = new SpectrumData();
		/**
		 * history is a circular buffer of the last window-length frames per channel; position is
		 * the next slot to write, which is also the oldest frame.
		 */
		private float[][] history;
		private int position;
		/**
		 * Carries across cycles, so hops need not line up with blocks. Size 2048, overlap 4 and
		 * blocks of 256 give one spectral frame every second cycle.
		 */
		private int sinceFrame;
		private Fft fft;
		private double[] window;
		private double[] re;
		private double[] im;

		public Analyzer() {
			super("audio.convert.format.wave2spectrum", "Audio wave to spectrum");
		}

		@Override
		public void cycle() {
			WaveData wave = inAudio.read();
			int size = inWindowSize.read().intValue();
			// Capping the overlap at the size keeps the hop at one frame or more: size 2 with
			// overlap 4 gives hop 1.
			int overlap = Math.min(size, inOverlap.read().intValue());
			WindowType type = inWindowType.read();
			// With no input the channel count stays as it was, so a missing block alone does not
			// reset the analysis.
			int nbChannels = wave == null ? spectrum.nbChannels : wave.nbChannels;
			if (history == null || size != spectrum.windowSize || overlap != spectrum.overlap || type != spectrum.windowType
					|| nbChannels != spectrum.nbChannels) {
				spectrum.windowSize = size;
				spectrum.overlap = overlap;
				spectrum.windowType = type;
				spectrum.nbChannels = nbChannels;
				// A reset starts from a zeroed history, so the first windows after it contain
				// silence before the input.
				history = new float[nbChannels][size];
				position = 0;
				sinceFrame = 0;
				fft = new Fft(size);
				window = Fft.window(type, size);
				re = new double[size];
				im = new double[size];
			}
			// Cleared on every cycle, with or without input, so frames from an earlier cycle are
			// not sent again.
			spectrum.frames.clear();
			if (wave != null) {
				// Latency is copied only on cycles with input; otherwise the previous value stays.
				spectrum.latency = wave.latency;
				int hop = size / overlap;
				for (int i = 0; i < wave.nbFrames; i++) {
					for (int chan = 0; chan < nbChannels; chan++) {
						history[chan][position] = wave.data[chan][i];
					}
					position = (position + 1) % size;
					if (++sinceFrame == hop) {
						sinceFrame = 0;
						spectrum.frames.add(analyze());
					}
				}
			}
			outSpectrum.write(spectrum);
		}

		/**
		 * The spectrum of the last window of frames, real and imaginary parts interleaved.
		 */
		private float[][] analyze() {
			int size = fft.size();
			// Each channel's array holds size + 2 floats, the real and imaginary parts of bins 0
			// to size / 2. For real input the higher bins mirror these, so they are left out.
			float[][] frame = new float[history.length][size + 2];
			for (int chan = 0; chan < history.length; chan++) {
				for (int i = 0; i < size; i++) {
					// Reading from position onward takes the history oldest first, so the window
					// lines up with time order.
					re[i] = history[chan][(position + i) % size] * window[i];
					im[i] = 0.0;
				}
				fft.transform(re, im, false);
				for (int k = 0; k <= size / 2; k++) {
					frame[chan][2 * k] = (float) re[k];
					frame[chan][2 * k + 1] = (float) im[k];
				}
			}
			return frame;
		}
	}

	private final Analyzer analyzer = new Analyzer();

	public WaveToSpectrum() {
		super("audio.convert.format.wave2spectrum", "Audio wave to spectrum");
	}

	/**
	 * Names the audio input; to be called before the ports are listed.
	 */
	public void nameInAudio(String name, String description) {
		// Replaces the leaf's input port object; inAudio() returns the new one from then on.
		analyzer.inAudio = new InAudio(name, description);
	}

	public InAudio inAudio() {
		return analyzer.inAudio;
	}

	public OutSpectrum outSpectrum() {
		return analyzer.outSpectrum;
	}

	public InputPort<PowerOf2> inOverlap() {
		return analyzer.inOverlap;
	}

	public InputPort<PowerOf2> inWindowSize() {
		return analyzer.inWindowSize;
	}

	public InputPort<WindowType> inWindowType() {
		return analyzer.inWindowType;
	}

	@Override
	public void createInternalConnections(Connector connector) {
	}

	/**
	 * Exposing the leaf's ports directly is why createInternalConnections has nothing to connect.
	 */
	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		return analyzer.getInputPorts().toArray(new InputPort<?>[0]);
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return analyzer.getOutputPorts().toArray(new OutputPort<?>[0]);
	}

	@Override
	public BounceletBase[] getParts() {
		return new BounceletBase[] { analyzer };
	}
}
