/*
 * Tests whether the text consists only of Unicode digits and stores the Boolean answer, using
 * StringUtils.isNumeric.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Checks if a string consists entirely of Unicode digits. A decimal point is not a Unicode digit.")
public class IsNumeric implements IBaseExecutable
{
    @InputVar(label = "Text", description = "String to check.")
    public String text;

    @OutputVar(label = "Result", description = "True if the string contains only digits.")
    public Boolean result;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception
    {
        // Digits follow Character.isDigit, so "123" is true but "12.3", "-12" and " 12" are false,
        // since signs, points and spaces are not digits. Null and empty text give false.
        result = StringUtils.isNumeric(text);
    }
}
