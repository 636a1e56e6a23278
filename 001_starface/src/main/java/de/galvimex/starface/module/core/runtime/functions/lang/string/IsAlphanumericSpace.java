/*
 * Tests whether the text holds only Unicode letters, Unicode digits and the space character,
 * storing the Boolean answer via StringUtils.isAlphanumericSpace.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Checks if a string contains only letters, digits or spaces.")
public class IsAlphanumericSpace implements IBaseExecutable
{
    @InputVar(label = "Text", description = "The string to check.")
    public String text;

    @OutputVar(label = "Result", description = "True if the input string only contains letters, digits or spaces, or is empty.")
    public Boolean result;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception
    {
        // "ab 12" gives true and "ab-12" gives false. Tabs are not spaces, so "ab\t12" is also
        // false. An empty text counts as true here, while a null text gives false.
        result = StringUtils.isAlphanumericSpace(text);
    }
}
