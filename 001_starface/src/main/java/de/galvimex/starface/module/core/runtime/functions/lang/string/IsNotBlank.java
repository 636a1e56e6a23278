/*
 * Tests whether the text has at least one non-whitespace character and stores the Boolean answer,
 * using StringUtils.isNotBlank.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Checks whether a string is not empty and not whitespace-only.")
public class IsNotBlank implements IBaseExecutable
{
    @InputVar(label = "Text", description = "String to check.")
    public String text;

    @OutputVar(label = "Result", description = "True if the string is not empty and does not contain only whitespace.")
    public Boolean result;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception
    {
        // Null, "" and "  \t" give false, while " x " gives true because one visible character
        // suffices. The surrounding whitespace is not removed or checked further.
        result = StringUtils.isNotBlank(text);
    }
}
