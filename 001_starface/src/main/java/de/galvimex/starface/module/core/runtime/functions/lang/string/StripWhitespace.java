/*
 * Trims whitespace from both ends of one input string, with execute copying the outcome of
 * StringUtils.strip into the result field for the runtime to read.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Strips whitespace from the start and end of the given string.")
public class StripWhitespace implements IBaseExecutable {

    @InputVar(
        label = "Text",
        description = "The string to remove characters from."
    )
    public String text;

    @OutputVar(
        label = "Result",
        description = "The stripped string."
    )
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Whitespace is judged by Character.isWhitespace, so "  a b  " becomes "a b" with the
        // inner space kept; a null text gives a null result.
        result = StringUtils.strip(text);
    }
}
