/*
 * Audio device over the Java Sound API that converts between float samples, roughly in the range
 * -1 to 1, and 16-bit signed little-endian PCM. setup closes any open lines, then opens a source
 * line for playback and a target line for capture. Both are sized to hold all buffers, and one
 * byte buffer is shared by both directions. Each play or record call must pass exactly one period
 * of interleaved samples, and each line starts on its first use.
 */
package org.welrano.decklight.audio.device;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class JavaSoundDevice implements AudioDevice {

	private SourceDataLine playLine;
	private TargetDataLine recordLine;

	private int recordFrameSize;
	private int playFrameSize;

	private byte[] buffer;

	@Override
	public void setup(int recordDeviceNum, int nbRecordChans,
			int playDeviceNum, int nbPlayChans,
			int rate, int nbFrames, int nbBuffers) throws AudioException {

		if (playLine != null) {
			playLine.close();
			playLine = null;
		}
		if (recordLine != null) {
			recordLine.close();
			recordLine = null;
		}

		// Only device 0 is accepted, because lines are requested from AudioSystem by format and
		// not by device number.
		if (recordDeviceNum != 0) {
			throw new AudioException("Record device not supported: {0}", recordDeviceNum);
		}
		if (playDeviceNum != 0) {
			throw new AudioException("Playback device not supported: {0}", playDeviceNum);
		}

		recordFrameSize = nbFrames * nbRecordChans;
		playFrameSize = nbFrames * nbPlayChans;
		buffer = null;

		// An all-zero setup, as sent on release, only closes the lines and leaves buffer null.
		if (nbRecordChans == 0 && nbPlayChans == 0) {
			return;
		}

		int nbChans = (nbPlayChans > nbRecordChans ? nbPlayChans : nbRecordChans);
		// Line buffer size in bytes, at two bytes per sample across all buffers. For example, 4096
		// frames, 2 buffers and 2 channels gives 32768.
		int bufferSize = nbFrames * nbBuffers * nbChans * 2;

		if (nbPlayChans > 0) {
			try {
				AudioFormat format = new AudioFormat(rate, 16, nbPlayChans, true, false);
				DataLine.Info info = new DataLine.Info(SourceDataLine.class, format, bufferSize);
				playLine = (SourceDataLine) AudioSystem.getLine(info);
				playLine.open(format, bufferSize);
				System.out.println("Playing using " + playLine.getClass() + "; " + nbBuffers + " * " + nbFrames + " / " + nbPlayChans + " chans");
			} catch (LineUnavailableException ex) {
				throw new AudioException(ex);
			}
		}
		if (nbRecordChans > 0) {
			try {
				AudioFormat format = new AudioFormat(rate, 16, nbRecordChans, true, false);
				DataLine.Info info = new DataLine.Info(TargetDataLine.class, format, bufferSize);
				recordLine = (TargetDataLine) AudioSystem.getLine(info);
				recordLine.open(format, bufferSize);
				System.out.println("Recording using " + recordLine.getClass() + "; " + nbBuffers + " * " + nbFrames + " / " + nbRecordChans + " chans");
			} catch (LineUnavailableException ex) {
				throw new AudioException(ex);
			}
		}

		// Sized for the larger direction at two bytes per sample, so both directions can share it.
		if (playFrameSize > recordFrameSize) {
			buffer = new byte[playFrameSize * 2];
		} else {
			buffer = new byte[recordFrameSize * 2];
		}
	}

	@Override
	public void recordBuffer(float[] samples, int offset, int count) {
		assert count == recordFrameSize;

		if (!recordLine.isRunning()) {
			recordLine.start();
		}
		recordLine.read(buffer, 0, recordFrameSize * 2);

		int j = 0;
		for (int i = offset; i < (offset + count); i++) {
			// Rebuilds a signed sample from the unsigned low byte plus the sign-extended high
			// byte, then divides by 32767, so -32768 maps slightly below -1.
			int value = ((buffer[j + 0] & 0xFF) + (buffer[j + 1] << 8));
			j += 2;
			samples[i] = ((float) value) / Short.MAX_VALUE;
		}
	}

	@Override
	public void playBuffer(float[] samples, int offset, int count) {
		assert count == playFrameSize;

		if (!playLine.isRunning()) {
			playLine.start();
		}

		int value;
		float sample;

		int j = 0;
		for (int i = offset; i < (offset + count); i++) {
			sample = samples[i];
			// Clamps to the 16-bit range. Values inside the range are scaled by 32767 and
			// truncated toward zero, so 0.5 becomes 16383.
			if (sample < -1.0) {
				value = Short.MIN_VALUE;
			} else if (sample >= 1.0) {
				value = Short.MAX_VALUE;
			} else {
				value = (int) (sample * Short.MAX_VALUE);
			}
			buffer[j++] = (byte) (value & 0xFF);
			// The unsigned shift still gives the right high byte, because the byte cast keeps only
			// bits 8 to 15.
			buffer[j++] = (byte) (value >>> 8);
		}

		playLine.write(buffer, 0, playFrameSize * 2);
	}

	@Override
	public boolean prefersRealTime() {
		return false;
	}

	@Override
	public int preferredFrameSize() {
		return 4096;
	}

	@Override
	public int preferredNumberOfBuffers() {
		return 2;
	}
}
