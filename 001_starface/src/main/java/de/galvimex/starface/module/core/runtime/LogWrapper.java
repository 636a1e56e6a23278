package de.galvimex.starface.module.core.runtime;

import de.galvimex.starface.module.core.model.Function;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.SimpleMessage;
import org.apache.logging.log4j.spi.ExtendedLogger;
import org.apache.logging.log4j.spi.ExtendedLoggerWrapper;

/**
 * The log of one run: writes to the wrapped logger (the instance log) and puts the name of the
 * function running in that run's environment in front of each message, e.g. "[main] text". The
 * function is the latest one on the call stack (Log takes itself off the stack before logging, so
 * its messages show the calling function).
 */
public class LogWrapper extends ExtendedLoggerWrapper {

	private static final long serialVersionUID = 1L;

	private final transient RuntimeEnvironmentImpl environment;

	/**
	 * @param logger a log4j logger; every logger log4j hands out is an {@link ExtendedLogger}
	 */
	public LogWrapper(Logger logger, RuntimeEnvironmentImpl environment) {
		super((ExtendedLogger) logger, logger.getName(), logger.getMessageFactory());
		this.environment = environment;
	}

	/**
	 * The same log for another environment (a forked run), so messages name the function running
	 * there.
	 */
	public static Logger cloneForNewEnvironment(Logger log, RuntimeEnvironmentImpl environment) {
		return new LogWrapper(log instanceof LogWrapper wrapper ? wrapper.logger : log, environment);
	}

	@Override
	public void logMessage(String fqcn, Level level, Marker marker, Message message, Throwable t) {
		Function function = environment.getInvocationInfo().getLatestObjectFromCallStack(Function.class);
		if (function != null) {
			message = new SimpleMessage("[" + function.getName() + "] " + message.getFormattedMessage());
		}
		logger.logMessage(fqcn, level, marker, message, t);
	}
}
