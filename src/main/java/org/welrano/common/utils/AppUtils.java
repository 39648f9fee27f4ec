package org.welrano.common.utils;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

/**
 * Application helpers.
 */
public class AppUtils {

	/**
	 * Returns the folder holding the jar of the class, or the classes folder when the class is
	 * not in a jar; the working directory when the location is unknown.
	 */
	public static File getApplicationDirectory(Class<?> forClass) {
		CodeSource source = forClass.getProtectionDomain().getCodeSource();
		if (source != null && source.getLocation() != null) {
			try {
				File location = new File(source.getLocation().toURI());
				if (location.isFile()) {
					return location.getParentFile();
				}
				return location;
			} catch (URISyntaxException ex) {
				// unknown location
			} catch (IllegalArgumentException ex) {
				// not a file location
			}
		}
		return new File(System.getProperty("user.dir"));
	}
}
