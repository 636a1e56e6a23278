/*
 * Tests whether the text is missing, empty or made only of whitespace, and stores the Boolean
 * answer via StringUtils.isBlank.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Checks if a string is empty or consists of whitespace only.")
public class IsBlank implements IBaseExecutable
{
    @InputVar(label = "Text", description = "Input String.")
    public String text;

    @OutputVar(label = "Result", description = "True if the string is empty or contains only whitespace.")
    public Boolean result;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception
    {
        // Whitespace follows Character.isWhitespace, so null, "", "   " and "\t\n" all give true
        // while " a " gives false. This is the exact negation of IsNotBlank.
        result = StringUtils.isBlank(text);
    }
}
