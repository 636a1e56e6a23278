/*
 * Tests whether the text contains nothing but Unicode letters and the space character, storing the
 * Boolean answer via StringUtils.isAlphaSpace.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Checks if a string consists entirely of Unicode letters or spaces.")
public class IsAlphaSpace implements IBaseExecutable
{
    @InputVar(label = "Text", description = "String to check")
    public String text;

    @OutputVar(label = "Result", description = "True the if input string only contains letters or spaces, or is empty.")
    public Boolean result;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception
    {
        // Only the plain space counts, so "ab c" is true but "ab\tc" is false. An empty text gives
        // true, unlike IsAlpha, while null gives false.
        result = StringUtils.isAlphaSpace(text);
    }
}
