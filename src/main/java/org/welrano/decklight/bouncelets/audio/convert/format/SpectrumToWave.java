/*
 * Rebuilds an audio wave from a stream of spectral frames. The public class is a macro that holds
 * one Synthesizer leaf and exposes that leaf's ports as its own, so no internal connections are
 * made. Each cycle the leaf inverts every incoming frame, adds it into a running sum and moves one
 * hop of finished frames into a queue. It then emits one block from that queue, or a block of
 * zeros while the queue holds less than a block. A change of window size, hop, either window type
 * or channel count restarts the synthesis from empty buffers.
 */
package org.welrano.decklight.bouncelets.audio.convert.format;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Spectral synthesis: inverts each frame, applies the synthesis window and overlap-adds, divided
 * by the sum of the analysis and synthesis windows' products so that any pair gives the input
 * back. Emits the block size's frames per cycle; the output is late by the window size less one
 * hop, plus the silence emitted before enough frames came.
 */
public class SpectrumToWave extends MacroBouncelet {

	/**
	 * The leaf doing the synthesis.
	 */
	public static class Synthesizer extends Bouncelet {
		public InSpectrum inSpectrum = new InSpectrum("in", "Input spectrum");
		public InputPort<PowerOf2> inBlockSize = new InputPort<PowerOf2>(PowerOf2.class, "blockSize", "Output block size", AudioConfig.getBlockSize());
		public InputPort<WindowType> inWindow = new InputPort<WindowType>(WindowType.class, "window", "Synthesis window", WindowType.Hann);
		public OutAudio outAudio = new OutAudio("out", "Output audio wave");

		private int size;
		private int hop;
		private int nbChannels = 1;
		private WindowType analysisType;
		private WindowType synthesisType;
		private Fft fft;
		private double[] window;
		/**
		 * norm[i] sums the analysis weight times the synthesis weight over every window position
		 * that covers output frame i of a hop. Hann with Hann at size 2048 and hop 512 gives 1.5
		 * everywhere.
		 */
		private double[] norm;
		private double[] re;
		private double[] im;
		/**
		 * Per channel, this is the overlap-add accumulator of one window length; index 0 is the
		 * oldest frame not yet output.
		 */
		private float[][] sum;
		/**
		 * Holds finished frames waiting to be emitted, up to four window sizes after a reset.
		 * silence counts the zero frames emitted since that reset.
		 */
		private float[][] fifo = new float[1][0];
		private int fifoLength;
		private int silence;

		public Synthesizer() {
			super("audio.convert.format.spectrum2wave", "Spectrum to audio wave");
		}

		@Override
		public void cycle() {
			SpectrumData spectrum = inSpectrum.read();
			if (spectrum != null) {
				// The synthesis window is read on every cycle, so changing it mid-stream also
				// clears the buffers.
				if (fft == null || spectrum.windowSize != size || spectrum.windowSize / spectrum.overlap != hop
						|| spectrum.windowType != analysisType || inWindow.read() != synthesisType || spectrum.nbChannels != nbChannels) {
					reset(spectrum);
				}
				for (float[][] frame : spectrum.frames) {
					synthesize(frame);
				}
			}
			int nbFrames = inBlockSize.read().intValue();
			outAudio.prepare(nbChannels, nbFrames, WindowInfo.noWindow(nbFrames));
			WaveData wave = outAudio.get();
			// A block is emitted whole or not at all. A partial queue is kept for later and the
			// block is zeros, which add to the latency.
			if (fifoLength < nbFrames) {
				for (float[] out : wave.data) {
					java.util.Arrays.fill(out, 0f);
				}
				silence += nbFrames;
			} else {
				for (int chan = 0; chan < nbChannels; chan++) {
					System.arraycopy(fifo[chan], 0, wave.data[chan], 0, nbFrames);
					System.arraycopy(fifo[chan], nbFrames, fifo[chan], 0, fifoLength - nbFrames);
				}
				fifoLength -= nbFrames;
			}
			// With size 2048, hop 512, upstream latency 0 and two silent blocks of 512, the
			// latency is 0 + 1024 + 1536 = 2560.
			wave.latency = (spectrum == null ? 0 : spectrum.latency) + silence + size - hop;
		}

		private void reset(SpectrumData spectrum) {
			size = spectrum.windowSize;
			hop = size / spectrum.overlap;
			// At least one channel, so a spectrum reporting 0 channels still yields one output
			// channel.
			nbChannels = Math.max(1, spectrum.nbChannels);
			analysisType = spectrum.windowType;
			synthesisType = inWindow.read();
			fft = new Fft(size);
			window = Fft.window(synthesisType, size);
			double[] analysis = Fft.window(analysisType, size);
			norm = new double[hop];
			for (int i = 0; i < size; i++) {
				norm[i % hop] += analysis[i] * window[i];
			}
			re = new double[size];
			im = new double[size];
			sum = new float[nbChannels][size];
			fifo = new float[nbChannels][4 * size];
			fifoLength = 0;
			silence = 0;
		}

		/**
		 * Overlap-adds one frame, then moves the hop's frames that no later frame reaches to the
		 * output queue.
		 */
		private void synthesize(float[][] frame) {
			// When the queue cannot take another hop, its oldest frames are dropped to make room.
			if (fifoLength + hop > fifo[0].length) {
				int drop = fifoLength + hop - fifo[0].length;
				for (float[] channel : fifo) {
					System.arraycopy(channel, drop, channel, 0, fifoLength - drop);
				}
				fifoLength -= drop;
			}
			for (int chan = 0; chan < nbChannels; chan++) {
				// A frame with fewer channels than the output repeats its last channel for the
				// remaining channels.
				float[] bins = frame[Math.min(chan, frame.length - 1)];
				for (int k = 0; k <= size / 2; k++) {
					re[k] = bins[2 * k];
					im[k] = bins[2 * k + 1];
				}
				// The upper bins are the conjugates of the lower ones, so the inverse transform is
				// real and only re is used.
				for (int k = size / 2 + 1; k < size; k++) {
					re[k] = re[size - k];
					im[k] = -im[size - k];
				}
				fft.transform(re, im, true);
				float[] acc = sum[chan];
				for (int i = 0; i < size; i++) {
					acc[i] += (float) (re[i] * window[i]);
				}
				// After this frame is added, no later frame reaches the first hop positions of
				// acc, so they are final and get normalized. Where norm is near zero, the output
				// is 0 rather than a division by it.
				for (int i = 0; i < hop; i++) {
					fifo[chan][fifoLength + i] = norm[i] > 1e-9 ? (float) (acc[i] / norm[i]) : 0f;
				}
				// Shifting acc by one hop and clearing its tail lines it up with the start of the
				// next frame.
				System.arraycopy(acc, hop, acc, 0, size - hop);
				java.util.Arrays.fill(acc, size - hop, size, 0f);
			}
			fifoLength += hop;
		}
	}

	private final Synthesizer synthesizer = new Synthesizer();

	public SpectrumToWave() {
		super("audio.convert.format.spectrum2wave", "Spectrum to audio wave");
	}

	/**
	 * Names the audio output; to be called before the ports are listed.
	 */
	public void nameOutAudio(String name, String description) {
		// Replaces the leaf's port object; outAudio() returns the new one from then on.
		synthesizer.outAudio = new OutAudio(name, description);
	}

	public InSpectrum inSpectrum() {
		return synthesizer.inSpectrum;
	}

	public OutAudio outAudio() {
		return synthesizer.outAudio;
	}

	public InputPort<PowerOf2> inBlockSize() {
		return synthesizer.inBlockSize;
	}

	public InputPort<WindowType> inWindow() {
		return synthesizer.inWindow;
	}

	@Override
	public void createInternalConnections(Connector connector) {
	}

	/**
	 * The macro's ports are the leaf's own, which is why createInternalConnections has nothing to
	 * connect.
	 */
	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		return synthesizer.getInputPorts().toArray(new InputPort<?>[0]);
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return synthesizer.getOutputPorts().toArray(new OutputPort<?>[0]);
	}

	@Override
	public BounceletBase[] getParts() {
		return new BounceletBase[] { synthesizer };
	}
}
