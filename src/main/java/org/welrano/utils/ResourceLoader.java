package org.welrano.utils;

import java.io.ByteArrayOutputStream;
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
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) >= 0) {
				out.write(buffer, 0, read);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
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
