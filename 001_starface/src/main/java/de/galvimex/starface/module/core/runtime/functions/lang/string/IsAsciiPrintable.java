/*
 * Checks that every character of the text lies in the printable ASCII range and stores the Boolean
 * answer, using StringUtils.isAsciiPrintable.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Checks whether a string consists entirely of ASCII printable characters")
public class IsAsciiPrintable implements IBaseExecutable
{
    @InputVar(label = "Text", description = "Input string to check.")
    public String text;

    @OutputVar(label = "Result", description = "True if every character of the input string is ASCII printable.")
    public Boolean result;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception
    {
        // Printable means code points 32 through 126, so the space and "~" pass, while a tab, a
        // newline or "é" makes the result false. An empty text gives true and null gives false.
        result = StringUtils.isAsciiPrintable(text);
    }
}
