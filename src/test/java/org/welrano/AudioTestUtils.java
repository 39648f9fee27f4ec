package org.welrano;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.ports.InputPort;

/**
 * Signals made in the tests: 16-bit WAV files written and read, tones and their measures.
 */
public class AudioTestUtils {

	/** Sine tones, one array per channel, each with its own frequency. */
	public static float[][] tones(int rate, double seconds, double amplitude, double... frequencies) {
		float[][] data = new float[frequencies.length][(int) (rate * seconds)];
		for (int chan = 0; chan < data.length; chan++) {
			for (int i = 0; i < data[chan].length; i++) {
				data[chan][i] = (float) (amplitude * Math.sin(2 * Math.PI * frequencies[chan] * i / rate));
			}
		}
		return data;
	}

	/** Interleaved 16-bit little-endian samples, clipped to their range. */
	public static byte[] toPcm16(float[][] data) {
		byte[] bytes = new byte[data.length * data[0].length * 2];
		int j = 0;
		for (int i = 0; i < data[0].length; i++) {
			for (float[] channel : data) {
				int value = Math.max(-32768, Math.min(32767, Math.round(channel[i] * 32767f)));
				bytes[j++] = (byte) value;
				bytes[j++] = (byte) (value >> 8);
			}
		}
		return bytes;
	}

	/** Interleaved 16-bit little-endian samples, one array per channel. */
	public static float[][] fromPcm16(byte[] bytes, int nbChannels) {
		float[][] data = new float[nbChannels][bytes.length / 2 / nbChannels];
		for (int i = 0, j = 0; i < data[0].length; i++) {
			for (int chan = 0; chan < nbChannels; chan++, j += 2) {
				data[chan][i] = ((bytes[j] & 0xFF) | (bytes[j + 1] << 8)) / 32767f;
			}
		}
		return data;
	}

	public static void writeWav(File file, float[][] data, int rate) throws IOException {
		AudioFormat format = new AudioFormat(rate, 16, data.length, true, false);
		AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(toPcm16(data)), format, data[0].length);
		AudioSystem.write(in, AudioFileFormat.Type.WAVE, file);
	}

	/** The samples of a 16-bit WAV file, one array per channel. */
	public static float[][] readWav(File file) throws IOException, UnsupportedAudioFileException {
		AudioInputStream in = AudioSystem.getAudioInputStream(file);
		int nbChannels = in.getFormat().getChannels();
		byte[] bytes = in.readAllBytes();
		in.close();
		return fromPcm16(bytes, nbChannels);
	}

	/** The input port of that name; the value type is the caller's. */
	@SuppressWarnings("unchecked")
	public static <E> InputPort<E> in(BounceletBase b, String name) {
		for (InputPort<?> port : b.getInputPorts()) {
			if (port.getName().equals(name)) {
				return (InputPort<E>) port;
			}
		}
		throw new IllegalArgumentException(name);
	}

	public static int sampleRate(File file) throws IOException, UnsupportedAudioFileException {
		AudioInputStream in = AudioSystem.getAudioInputStream(file);
		in.close();
		return (int) in.getFormat().getSampleRate();
	}

	/** Magnitude of the frequency in the samples from..to, by a single Hann-windowed DFT bin. */
	public static double magnitude(float[] x, int from, int to, double frequency, int rate) {
		double re = 0, im = 0;
		for (int i = from; i < to; i++) {
			double w = 0.5 - 0.5 * Math.cos(2 * Math.PI * (i - from) / (to - from));
			re += x[i] * w * Math.cos(2 * Math.PI * frequency * i / rate);
			im -= x[i] * w * Math.sin(2 * Math.PI * frequency * i / rate);
		}
		return Math.hypot(re, im) / ((to - from) / 4.0);
	}

	/** The strongest frequency between low and high Hz, to 1 Hz, in the samples from..to. */
	public static double dominantFrequency(float[] x, int from, int to, double low, double high, int rate) {
		double best = low, bestMagnitude = -1;
		for (double f = low; f <= high; f += 1.0) {
			double m = magnitude(x, from, to, f, rate);
			if (m > bestMagnitude) {
				bestMagnitude = m;
				best = f;
			}
		}
		return best;
	}

	/** Root mean square of the samples from..to. */
	public static double rms(float[] x, int from, int to) {
		double sum = 0;
		for (int i = from; i < to; i++) {
			sum += x[i] * x[i];
		}
		return Math.sqrt(sum / (to - from));
	}
}
