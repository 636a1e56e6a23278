/*
 * Captures the system clock as epoch milliseconds into the output field each time the runtime
 * calls execute.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.date;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(description = "Returns the current date/time as a timestamp in milliseconds, counting from January 1st, 1970.")
public class CurrentDateTime implements IBaseExecutable {

    @OutputVar(label = "Timestamp", type = VariableType.DATE_TIME)
    public Long dateTime;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // The value does not depend on the default time zone. The primitive result is auto-boxed
        // into the Long output.
        dateTime = System.currentTimeMillis();
    }
}
