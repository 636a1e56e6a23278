package de.galvimex.starface.db.helpers.runtime;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The outcome of a command run by {@link DefaultProcessExecutor#executeCommandQuietly}: its exit code, its
 * output, and the exceptions that the run raised instead of throwing them.
 */
@Getter
@Setter
public class ExecutionResult {

	/**
	 * The result of a command that was not run and counts as a success.
	 */
	public static final ExecutionResult EMPTY_SUCCESS_RESULT = new ExecutionResult();

	private int exitCode;
	private String output;
	private String errOutput;
	private final List<Exception> exceptions = new ArrayList<>();

	public void addException(Exception exception) {
		exceptions.add(exception);
	}
}
