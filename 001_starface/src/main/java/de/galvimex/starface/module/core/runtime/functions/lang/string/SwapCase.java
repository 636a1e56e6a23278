/*
 * Inverts the letter case of one input string, with execute storing the outcome of
 * StringUtils.swapCase in result.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Swaps the case of a string, changing upper case to lower case and vice versa.")
public class SwapCase implements IBaseExecutable {

    @InputVar(
        label = "Text",
        description = "String to swap cases of."
    )
    public String text;

    @OutputVar(
        label = "Result",
        description = "Case-swapped string."
    )
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Each code point is checked on its own: upper and title case become lower, lower case
        // becomes upper, and anything else stays, so "Hello 1" turns into "hELLO 1"; a null text
        // gives null.
        result = StringUtils.swapCase(text);
    }
}
