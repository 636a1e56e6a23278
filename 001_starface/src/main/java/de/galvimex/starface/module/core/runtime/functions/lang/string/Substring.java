/*
 * Returns the tail of a string from a given position, with execute handing both input fields to
 * StringUtils.substring and storing its answer in result.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Gets a substring from the specified string.")
public class Substring implements IBaseExecutable {

    @InputVar(
        label = "Text",
        description = "String to get the substring from"
    )
    public String string;

    @InputVar(
        label = "Start",
        description = "Position to start from. Negative position is counted from the end of the string."
    )
    public Integer start = 0;

    @OutputVar(
        label = "Result",
        description = "Substring from start position. If the position exceeds the string length, the result is empty."
    )
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // The default start of 0 returns the whole text; for "hello", start 2 gives "llo", start
        // -2 counts from the end (5 - 2 = 3) and gives "lo", and start 9 gives "" because
        // out-of-range positions are clamped rather than thrown; a null text gives null.
        result = StringUtils.substring(string, start);
    }
}
