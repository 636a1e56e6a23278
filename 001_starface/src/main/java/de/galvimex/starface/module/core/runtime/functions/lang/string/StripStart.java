/*
 * Removes leading characters of a chosen set from an input string: the runtime fills text and
 * stripChars, calls execute, and reads result, which Apache Commons Lang StringUtils.stripStart
 * computes in one step.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Strips every character in a set from the start of the given string.")
public class StripStart implements IBaseExecutable {

    @InputVar(
        label = "Text",
        description = "The string to remove characters from."
    )
    public String text;

    @InputVar(
        label = "Strip",
        description = "Set of characters to remove. If empty, whitespace will be stripped."
    )
    public String stripChars;

    @OutputVar(
        label = "Result",
        description = "The stripped string."
    )
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Only the start is touched, so text "xxyabcx" with set "xy" gives "abcx"; a null text
        // yields null, and a null stripChars makes the library strip leading whitespace instead.
        result = StringUtils.stripStart(text, stripChars);
    }
}
