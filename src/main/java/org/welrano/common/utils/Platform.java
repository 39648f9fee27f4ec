package org.welrano.common.utils;

/**
 * Tells the operating system the program runs on.
 */
public class Platform {

	private static String osName() {
		return System.getProperty("os.name", "").toLowerCase();
	}

	public static boolean isWindowsPlatform() {
		return osName().startsWith("windows");
	}

	public static boolean isMacPlatform() {
		return osName().startsWith("mac");
	}

	/**
	 * True on Linux, macOS and the other Unix systems.
	 */
	public static boolean isUnixLikePlatform() {
		return !isWindowsPlatform();
	}

	/**
	 * Returns "windows", "macosx", "linux", or the system's name in lower case without spaces.
	 */
	public static String getCanonicalPlatformName() {
		if (isWindowsPlatform()) {
			return "windows";
		}
		if (isMacPlatform()) {
			return "macosx";
		}
		return osName().replace(" ", "");
	}
}
