/*
 * Blocks the current thread for the requested number of seconds, capped at one hour; zero or
 * negative values return immediately.
 */
package de.galvimex.starface.module.core.runtime.functions.system;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

/**
 * Pause module execution for a given period of time.
 */
@Function(description = "Pauses module execution for a specified number of seconds. Maximum sleep duration is limited" +
        " to one hour.")
public class Sleep implements IBaseExecutable {
    /**
     * One hour in milliseconds, 3,600,000, so the cap below works out to 3600 seconds.
     */
    private static final int MAX_DURATION = 1000 * 60 * 60;

    @InputVar(label = "Duration", description = "Number of seconds to pause for.")
    public Integer seconds = 0;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // MAX_DURATION is in milliseconds, seconds is in seconds
        if (seconds > MAX_DURATION / 1000) {
            // Values above 3600 are clamped; for example, 5000 becomes 3600.
            seconds = MAX_DURATION / 1000;
        }

        if (seconds > 0) {
            // Multiplying by 1000L does the arithmetic in long, so the millisecond value is
            // computed without int overflow.
            Thread.sleep(seconds * 1000L);
        }
    }
}
