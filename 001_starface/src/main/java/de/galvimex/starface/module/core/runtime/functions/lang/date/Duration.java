/*
 * Computes the difference between two millisecond timestamps and expresses it in a chosen unit, by
 * dividing the difference by that unit's length in milliseconds.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.date;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(description = "Computes the duration between a start and end time.")
public class Duration implements IBaseExecutable {

    @InputVar(label = "Start", type = VariableType.DATE_TIME)
    public long startTime;
    @InputVar(label = "End", type = VariableType.DATE_TIME)
    public long endTime;

    public enum Unit {
        Days, Hours, Minutes, Seconds, Milliseconds
    }

    @InputVar(label = "Unit", description = "The time unit to use for the result.")
    public Unit unit = Unit.Seconds;

    @OutputVar(label = "Duration", description = "The amount of time between start and end, expressed in the specified unit.")
    public long duration;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Negative when end lies before start.
        long delta = endTime - startTime;
        // Milliseconds matches no case below, so the divisor stays 1 and the raw difference is
        // returned.
        long factor = 1;
        // Cases fall through to accumulate the factor down to milliseconds
        switch (unit) {
            // Days starts at 24 and falls through: 24*60*60*1000 = 86,400,000. Hours gives
            // 60*60*1000 = 3,600,000, Minutes gives 60,000 and Seconds gives 1,000.
            case Days:
                factor = 24;
            case Hours:
                factor = factor * 60;
            case Minutes:
                factor = factor * 60;
            case Seconds:
                factor = factor * 1000;
                break;
        }
        // Integer division truncates toward zero: 90,000 ms in Minutes gives 1, and -90,000 ms
        // gives -1.
        duration = delta / factor;
    }
}
