package org.welrano.common.audio.file;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Opens audio files through the JavaSound readers installed, the service providers of the
 * current thread's class path included.
 */
public class AudioFileTypes {

	private static AudioFileTypes instance = null;

	public static synchronized AudioFileTypes instance() {
		if (instance == null) {
			instance = new AudioFileTypes();
		}
		return instance;
	}

	/**
	 * Returns the decoded stream of the file's data; the name serves messages only.
	 */
	public AudioInputStream getAudioInputStream(String fileName, InputStream in) throws UnsupportedAudioFileException, IOException {
		InputStream buffered = in.markSupported() ? in : new BufferedInputStream(in);
		try {
			return AudioSystem.getAudioInputStream(buffered);
		} catch (UnsupportedAudioFileException ex) {
			buffered.close();
			throw new UnsupportedAudioFileException(fileName + ": " + ex.getMessage());
		}
	}
}
