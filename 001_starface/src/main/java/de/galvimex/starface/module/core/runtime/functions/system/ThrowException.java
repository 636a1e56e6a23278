/*
 * Private-visibility function whose execute always throws, giving a fixed failure for exercising
 * error handling.
 */
package de.galvimex.starface.module.core.runtime.functions.system;

import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;

@Function(visibility = Visibility.Private,
        description = "Throws an exception for test purpose.")
public class ThrowException implements IBaseExecutable {
    @Override
    public void execute(IRuntimeEnvironment iRuntimeEnvironment) throws Exception {
        // Always throws a checked Exception with the message "TestException"; no fields are read
        // or written.
        throw new Exception("TestException");
    }
}
