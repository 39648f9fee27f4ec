package org.welrano.utils;

/**
 * Severity of a log message, from the least to the most severe.
 */
public enum Severity {
	Debug, Info, Warning, Error, Catastroph
}
