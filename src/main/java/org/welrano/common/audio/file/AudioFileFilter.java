package org.welrano.common.audio.file;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import org.welrano.pitchbox.Settings;

/**
 * File chooser filter showing folders and the audio files that can be read, as Settings lists
 * them.
 */
public class AudioFileFilter extends FileFilter {

	private static AudioFileFilter readInstance = null;

	public static synchronized AudioFileFilter readInstance() {
		if (readInstance == null) {
			readInstance = new AudioFileFilter();
		}
		return readInstance;
	}

	@Override
	public boolean accept(File file) {
		if (file.isDirectory()) {
			return true;
		}
		String name = file.getName().toLowerCase();
		for (String format : Settings.SUPPORTED_FORMATS) {
			if (name.endsWith(format)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return Settings.FORMATS_DESCRIPTION;
	}
}
