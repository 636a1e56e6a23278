/*
 * Tests whether the text contains only Unicode digits and the space character, and stores the
 * Boolean answer via StringUtils.isNumericSpace.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Checks if a string contains only Unicode digits or spaces. A decimal point is not a Unicode digit.")
public class IsNumericSpace implements IBaseExecutable
{
    @InputVar(label = "Text", description = "String to check.")
    public String text;

    @OutputVar(label = "Result", description = "True if the string contains only digits or spaces, or is empty.")
    public Boolean result;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception
    {
        // "12 34" gives true while "12.34" and "12\t34" give false. An empty text gives true,
        // unlike IsNumeric, and null gives false, so a true result does not mean the text parses
        // as a number.
        result = StringUtils.isNumericSpace(text);
    }
}
