package de.galvimex.starface.helpers;

/**
 * The level a helper writes a log line at.
 */
public enum LogLevel {
	TRACE, DEBUG, INFO, WARN, ERROR
}
