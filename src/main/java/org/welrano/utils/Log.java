package org.welrano.utils;

import java.text.MessageFormat;

/**
 * Process-wide logger. Messages are formatted with {@link MessageFormat} ("{0}") and printed to
 * the standard error stream when their severity is at least the logged minimum, which the system
 * property "LogLevel" sets (Info by default).
 */
public class Log {

	private static Severity minSeverity = readMinSeverity();

	private static Severity readMinSeverity() {
		String level = System.getProperty("LogLevel");
		for (Severity severity : Severity.values()) {
			if (severity.name().equalsIgnoreCase(level)) {
				return severity;
			}
		}
		return Severity.Info;
	}

	public static Severity getLoggedMinSeverity() {
		return minSeverity;
	}

	public static void setLoggedMinSeverity(Severity severity) {
		minSeverity = severity;
	}

	public static void log(Severity severity, String pattern, Object... args) {
		if (severity.compareTo(minSeverity) >= 0) {
			System.err.println(severity + ": " + MessageFormat.format(pattern, args));
		}
	}

	public static void debug(String pattern, Object... args) {
		log(Severity.Debug, pattern, args);
	}

	public static void info(String pattern, Object... args) {
		log(Severity.Info, pattern, args);
	}

	public static void warning(String pattern, Object... args) {
		log(Severity.Warning, pattern, args);
	}

	public static void error(String pattern, Object... args) {
		log(Severity.Error, pattern, args);
	}
}
