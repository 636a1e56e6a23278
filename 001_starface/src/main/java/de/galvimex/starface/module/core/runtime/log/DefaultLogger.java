/*
 * Adapts log4j's AbstractLogger API to a core Logger held in a field. AbstractLogger turns calls
 * such as info or debug into isEnabled checks followed by logMessage, and each override here
 * passes its arguments unchanged to the wrapped logger. The level, the filtering by marker and
 * message, and the output therefore all follow the wrapped logger's configuration. The field must
 * be assigned before any method is used, because every method dereferences it.
 */
package de.galvimex.starface.module.core.runtime.log;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.spi.AbstractLogger;

/**
 * A log4j logger that passes everything on to {@link #logger}, which the subclass sets in its
 * constructor (e.g. a logger of its own LoggerContext).
 */
public abstract class DefaultLogger extends AbstractLogger {

	private static final long serialVersionUID = 1L;

	/**
	 * The logger that does the work.
	 */
	protected org.apache.logging.log4j.core.Logger logger;

	@Override
	public Level getLevel() {
		// Read from the wrapped logger on each call, so a level change made there shows here at
		// once.
		return logger.getLevel();
	}

	@Override
	public void logMessage(String fqcn, Level level, Marker marker, Message message, Throwable t) {
		// fqcn is passed on unchanged so that the wrapped logger finds the caller's location above
		// AbstractLogger and this adapter, not inside them.
		logger.logMessage(fqcn, level, marker, message, t);
	}

	@Override
	public boolean isEnabled(Level level, Marker marker, Message message, Throwable t) {
		// One overload for each message form; AbstractLogger picks the one that matches the
		// argument of the logging call.
		return logger.isEnabled(level, marker, message, t);
	}

	@Override
	public boolean isEnabled(Level level, Marker marker, CharSequence message, Throwable t) {
		return logger.isEnabled(level, marker, message, t);
	}

	@Override
	public boolean isEnabled(Level level, Marker marker, Object message, Throwable t) {
		return logger.isEnabled(level, marker, message, t);
	}

	@Override
	public boolean isEnabled(Level level, Marker marker, String message, Throwable t) {
		return logger.isEnabled(level, marker, message, t);
	}

	@Override
	public boolean isEnabled(Level level, Marker marker, String message) {
		return logger.isEnabled(level, marker, message);
	}

	@Override
	public boolean isEnabled(Level level, Marker marker, String message, Object... params) {
		// Varargs form, used for more than ten parameters or for a parameter array.
		return logger.isEnabled(level, marker, message, params);
	}

	@Override
	public boolean isEnabled(Level level, Marker marker, String message, Object p0) {
		// The fixed-arity overloads for one to ten parameters skip building an array for the
		// check, and each forwards to the overload of the same arity on the wrapped logger.
		return logger.isEnabled(level, marker, message, p0);
	}

	@Override
	public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1) {
		return logger.isEnabled(level, marker, message, p0, p1);
	}

	@Override
	public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2) {
		return logger.isEnabled(level, marker, message, p0, p1, p2);
	}

	@Override
	public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3) {
		return logger.isEnabled(level, marker, message, p0, p1, p2, p3);
	}

	@Override
	public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3,
			Object p4) {
		return logger.isEnabled(level, marker, message, p0, p1, p2, p3, p4);
	}

	@Override
	public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3,
			Object p4, Object p5) {
		return logger.isEnabled(level, marker, message, p0, p1, p2, p3, p4, p5);
	}

	@Override
	public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3,
			Object p4, Object p5, Object p6) {
		return logger.isEnabled(level, marker, message, p0, p1, p2, p3, p4, p5, p6);
	}

	@Override
	public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3,
			Object p4, Object p5, Object p6, Object p7) {
		return logger.isEnabled(level, marker, message, p0, p1, p2, p3, p4, p5, p6, p7);
	}

	@Override
	public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3,
			Object p4, Object p5, Object p6, Object p7, Object p8) {
		return logger.isEnabled(level, marker, message, p0, p1, p2, p3, p4, p5, p6, p7, p8);
	}

	@Override
	public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3,
			Object p4, Object p5, Object p6, Object p7, Object p8, Object p9) {
		return logger.isEnabled(level, marker, message, p0, p1, p2, p3, p4, p5, p6, p7, p8, p9);
	}
}
