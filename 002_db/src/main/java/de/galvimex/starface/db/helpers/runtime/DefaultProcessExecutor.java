/*
 * Runs external commands through Apache Commons Exec in three styles: logging their output,
 * returning it as a string, or collecting it into an ExecutionResult. The class has no fields and
 * each call builds a fresh DefaultExecutor with its own stream handler, so calls share no state.
 * Logging variants send output lines through ProcessLogger. The quiet variants record exit codes
 * and I/O failures in the result rather than throwing, and the fullest one also applies a watchdog
 * timeout and a list of accepted exit codes.
 */
package de.galvimex.starface.db.helpers.runtime;

import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class DefaultProcessExecutor {

	public int executeCommand(CommandLine command, Logger log, Level level, long timeoutMillis) throws IOException {
		DefaultExecutor executor = DefaultExecutor.builder().get();
		// Only exit code 0 counts as success; Commons Exec throws ExecuteException for any other
		// code, so callers see a failure as an exception.
		executor.setExitValue(0);
		PumpStreamHandler psh =
				new PumpStreamHandler(new ProcessLogger(log, level), new ProcessLogger(log, Level.DEBUG));
		// After the process ends, the executor waits at most two seconds for the pump threads to
		// drain the streams.
		psh.setStopTimeout(Duration.ofSeconds(2));
		executor.setStreamHandler(psh);
		// The watchdog destroys the process once timeoutMillis has passed.
		ExecuteWatchdog watchDog = ExecuteWatchdog.builder().setTimeout(Duration.ofMillis(timeoutMillis)).get();
		executor.setWatchdog(watchDog);

		return executor.execute(command);
	}

	public String execToString(final CommandLine commandLine, final ImmutableMap<String, String> env) throws Exception {
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		DefaultExecutor exec = DefaultExecutor.builder().get();

		// The single-stream handler sends both standard output and standard error into the same
		// buffer, so the returned string mixes them.
		final PumpStreamHandler streamHandler = new PumpStreamHandler(outputStream);
		streamHandler.setStopTimeout(Duration.ofSeconds(5));
		exec.setStreamHandler(streamHandler);
		exec.execute(commandLine, env);
		// Decoded with the platform default charset.
		String out = outputStream.toString();
		outputStream.close();
		return out;
	}

	public String execToString(final CommandLine commandLine) throws Exception {
		return execToString(commandLine, null);
	}

	public ExecutionResult executeCommandQuietly(CommandLine command, Logger log, long timeoutMillis, boolean linuxOnly,
			List<Integer> acceptableExitCodes) {
		// Defaults: standard error is logged at TRACE and exit codes outside the list are treated
		// as failures.
		return executeCommandQuietly(command, log, timeoutMillis, linuxOnly, acceptableExitCodes, true, Level.TRACE, false);
	}

	/**
	 * Runs the command without a time limit and writes its standard error and standard output to
	 * the given streams; a null stream discards that output. Every exit code is a result, not a
	 * failure; only a run that cannot be carried out is recorded as an exception in the result.
	 */
	public ExecutionResult executeCommandQuietly(CommandLine command, OutputStream errOut, OutputStream stdOut) {
		DefaultExecutor executor = DefaultExecutor.builder().get();
		executor.setExitValues(null);
		// PumpStreamHandler takes standard output first and standard error second, the reverse of
		// this method's parameter order.
		executor.setStreamHandler(new PumpStreamHandler(stdOut != null ? stdOut : NullOutputStream.INSTANCE,
				errOut != null ? errOut : NullOutputStream.INSTANCE));
		ExecutionResult result = new ExecutionResult();
		try {
			result.setExitCode(executor.execute(command));
		} catch (IOException e) {
			result.addException(e);
		}
		return result;
	}

	public ExecutionResult executeCommandQuietly(CommandLine command, Logger log, long timeoutMillis, boolean linuxOnly,
			List<Integer> acceptableExitCodes, boolean toLog, Level level, boolean ignoreExitCodes) {

		/*
		 * Check if the command is only support on linux and the current OS is Windows
		 * if so just return an empty execution result
		 */
		if (linuxOnly && SystemUtils.IS_OS_WINDOWS) {
			log.warn("This command does not support the current operating system. Command: {} ", command);
			// The command is never started; the caller gets the shared empty success result.
			return ExecutionResult.EMPTY_SUCCESS_RESULT;
		}

		if (acceptableExitCodes == null || acceptableExitCodes.isEmpty()) {
			// A null or empty list is replaced by a new list, so the default added below goes into
			// a list this method owns and never into the caller's.
			acceptableExitCodes = new ArrayList<>();
		}

		/*
		 * Make the first exitcode found as the default exit code. If none if found, make the default exit code equal 0.
		 */
		if (acceptableExitCodes.isEmpty()) {
			// The default exit code.
			acceptableExitCodes.add(0);
		}

		// Create the executor
		DefaultExecutor executor = DefaultExecutor.builder().get();

		// The executor accepts only the first listed code as success; any other code throws
		// ExecuteException, which the catch below checks against the whole list. With [0, 1], exit
		// 1 yields a result with code 1 and no exception, while exit 2 also records the exception
		// and logs an error.
		executor.setExitValue(acceptableExitCodes.get(0));

		// Create the StreamHandler
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		OutputStream errOutputStream = null;
		if (toLog) {
			if (level == null) {
				level = Level.TRACE;
			}
			// Standard error lines go to the log and are not kept in the result; standard output
			// is always buffered.
			errOutputStream = new ProcessLogger(log, level);
		} else {
			// Buffered instead, so the finally block can copy it into the result.
			errOutputStream = new ByteArrayOutputStream();
		}
		PumpStreamHandler psh = new PumpStreamHandler(outputStream, errOutputStream);
		psh.setStopTimeout(Duration.ofSeconds(5));
		executor.setStreamHandler(psh);

		// Create the WatchDog timer
		ExecuteWatchdog watchDog = ExecuteWatchdog.builder().setTimeout(Duration.ofMillis(timeoutMillis)).get();
		executor.setWatchdog(watchDog);

		ExecutionResult result = new ExecutionResult();
		try {
			log.debug("Executing: {}", command);
			int exitCode = executor.execute(command);
			result.setExitCode(exitCode);
		} catch (ExecuteException ee) {

			// The exit code is stored before deciding, so even an accepted non-success code is
			// reported to the caller.
			result.setExitCode(ee.getExitValue());

			if (ignoreExitCodes || acceptableExitCodes.contains(ee.getExitValue())) // Ignore this value.
				return result;

			result.addException(ee);
			log.error("An ExecuteException was thrown while executing the command {} ExitCode: {}", command,
					ee.getExitValue(), ee);

		} catch (IOException ioe) {
			log.error("An IOException was thrown while executing the command {}", command, ioe);
			result.addException(ioe);
		} finally {
			result.setOutput(outputStream.toString());
			// When standard error went to the log, the result's error output is left unset.
			if (!toLog) {
				result.setErrOutput(errOutputStream.toString());
			}
			if (log.isDebugEnabled() && StringUtils.isNotBlank(result.getErrOutput())) {
				log.debug("Error output of " + command.toString() + ": \n" + result.getErrOutput());
			}

			if (log.isDebugEnabled() && StringUtils.isNotBlank(result.getOutput())) {
				log.debug("Output of " + command.toString() + ": \n" + result.getOutput());
			}

			try {
				outputStream.close();
			} catch (IOException e1) {
				log.error("An IOException was thrown while closing the output stream for {}", command, e1);
			}

			try {
				// Closing a ProcessLogger hands any last line without a line break to the log.
				errOutputStream.close();
			} catch (IOException e1) {
				log.error("An IOException was thrown while closing the error stream for {}", command, e1);
			}
		}

		return result;
	}
}
