/*
 * Contract for anything the runtime can execute against a context and that returns a statement
 * result.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

public interface IExecutable {
    StatementResult execute(RuntimeEnvironmentImpl context) throws Exception;
}
