/*
 * Counts the characters of the text and stores the count, reporting 0 for missing text instead of
 * failing.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(description = "Returns the number of characters in a string.")
public class Length implements IBaseExecutable
{
    @InputVar(label = "Text", description = "String to get the length of.")
    public String string;

    @OutputVar(label = "Length", description = "Number of characters in the string.")
    public Integer length;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception
    {
        // String.length counts UTF-16 code units, so a character outside the Basic Multilingual
        // Plane, such as most emoji, adds 2. Null and "" both give 0.
        length = (string == null ? 0 : string.length());
    }
}
