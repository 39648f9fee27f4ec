package org.welrano.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads class resources.
 */
public class ResourceLoader {

	/**
	 * Returns the UTF-8 text of the resource found beside the class, or null when there is none.
	 */
	public static String getResourceAsString(Class<?> forClass, String name) {
		InputStream in = forClass.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException ex) {
				// nothing left to do
			}
		}
	}
}
