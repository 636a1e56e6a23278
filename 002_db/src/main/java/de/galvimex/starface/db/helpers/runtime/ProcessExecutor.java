/*
 * Static front door to a single shared DefaultProcessExecutor, which is stateless and can
 * therefore serve all callers. Overloads that take an environment map or the full option set are
 * reached through getDefault().
 */
package de.galvimex.starface.db.helpers.runtime;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class ProcessExecutor {

	/**
	 * Created once when the class loads and reused by every static method.
	 */
	private static final DefaultProcessExecutor defaultExecutor = new DefaultProcessExecutor();

	public static DefaultProcessExecutor getDefault() {
		return defaultExecutor;
	}

	public static int executeCommand(CommandLine command, Logger log, Level level, long timeout)
			throws IOException {
		return defaultExecutor.executeCommand(command, log, level, timeout);
	}

	public static String execToString(final CommandLine commandLine) throws Exception {
		return defaultExecutor.execToString(commandLine);
	}

	public static ExecutionResult executeCommandQuietly(CommandLine command, Logger log, long timeoutMillis,
			boolean linuxOnly, List<Integer> acceptableExitCodes) {
		return defaultExecutor.executeCommandQuietly(command, log, timeoutMillis, linuxOnly, acceptableExitCodes);
	}

	public static ExecutionResult executeCommandQuietly(CommandLine command, OutputStream errOut, OutputStream stdOut) {
		return defaultExecutor.executeCommandQuietly(command, errOut, stdOut);
	}
}
