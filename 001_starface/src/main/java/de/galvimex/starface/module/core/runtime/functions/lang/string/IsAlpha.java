/*
 * Tests whether the text is made only of Unicode letters and stores the Boolean answer, using
 * StringUtils.isAlpha.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Checks whether a string consists entirely of Unicode letters.")
public class IsAlpha implements IBaseExecutable
{
    @InputVar(label = "Text", description = "The string to check.")
    public String text;

    @OutputVar(label = "Result", description = "True if the input string contains only letters.")
    public Boolean result;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception
    {
        // Letters are judged by Character.isLetter, so "Äbc" is true while "ab c" and "ab1" are
        // false. A null or empty text also gives false.
        result = StringUtils.isAlpha(text);
    }
}
