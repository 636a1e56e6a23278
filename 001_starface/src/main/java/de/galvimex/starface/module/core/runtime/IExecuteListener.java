/*
 * Three callbacks, each given the RuntimeEnvironmentImpl, for before, after and completion of
 * execution.
 */
package de.galvimex.starface.module.core.runtime;

public interface IExecuteListener {
	public void beforeExecuting(RuntimeEnvironmentImpl runtimeEnvironment);

	public void afterExecuting(RuntimeEnvironmentImpl runtimeEnvironment);

	public void executionCompleted(RuntimeEnvironmentImpl runtimeEnvironment);

}
