/*
 * Tests whether every character of the text is a Unicode letter or digit and stores the Boolean
 * answer, using StringUtils.isAlphanumeric.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Checks if a string contains only Unicode letters or digits.")
public class IsAlphanumeric implements IBaseExecutable
{
    @InputVar(label = "Text", description = "The string to check.")
    public String text;

    @OutputVar(label = "Result", description = "True if the input string contains only letters or digits.")
    public Boolean result;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception
    {
        // "abc123" gives true, while "abc 123" and "ab-c" give false because spaces and
        // punctuation are not accepted. Null and empty text both give false.
        result = StringUtils.isAlphanumeric(text);
    }
}
