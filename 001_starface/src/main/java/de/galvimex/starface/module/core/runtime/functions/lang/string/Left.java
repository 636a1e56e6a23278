/*
 * Returns the first len characters of the text as the result, first clamping a negative length to
 * zero and then delegating to StringUtils.left.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Gets the substring of a given length from the beginning of the given string.")
public class Left implements IBaseExecutable
{
    @InputVar(label = "Text", description = "The original string.")
    public String text;

    @InputVar(label = "Length", description = "Length of the requested substring.")
    public int len;

    @OutputVar(label = "Result", description = "The substring from the beginning of the string. If the original string is too short, the result will be clipped.")
    public String result;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception
    {
        // A negative length becomes 0, overwriting the len field itself, so for non-null text the
        // result is then an empty string.
        if(len < 0)
        {
            len = 0;
        }

        // "hello" with len 3 gives "hel", with len 10 gives "hello" unchanged, and a null text
        // gives null.
        result = StringUtils.left(text, len);
    }
}
