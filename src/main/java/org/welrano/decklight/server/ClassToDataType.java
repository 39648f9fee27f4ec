/*
 * Maps a port's value class to the bridge DataType through an ordered chain of checks, falling
 * back to OTHER.
 */
package org.welrano.decklight.server;

import java.net.URL;

import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bridge.DataType;

/**
 * Tells the bridge data type of a port's Java value class.
 */
public class ClassToDataType {

	/**
	 * The tests compare exact classes: Long counts as INTEGER and Float as DOUBLE, while primitive
	 * classes such as int.class fall through to OTHER.
	 */
	public static DataType toDataType(Class<?> type) {
		if (type == Boolean.class) {
			return DataType.BOOLEAN;
		} else if (type == Integer.class || type == Long.class) {
			return DataType.INTEGER;
		} else if (type == Double.class || type == Float.class) {
			return DataType.DOUBLE;
		} else if (type == String.class) {
			return DataType.STRING;
		} else if (type == URL.class) {
			return DataType.URL;
		} else if (type.isEnum()) {
			return DataType.ENUM;
		} else if (type == WaveData.class) {
			return DataType.AUDIO;
		} else if (type == SpectrumData.class) {
			return DataType.SPECTRUM;
		}
		return DataType.OTHER;
	}
}
