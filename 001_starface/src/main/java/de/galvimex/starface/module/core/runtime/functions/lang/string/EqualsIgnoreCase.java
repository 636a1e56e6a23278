/*
 * Compares two strings while ignoring letter case and stores the Boolean outcome, with null
 * accepted for either input.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Checks whether two strings contain the same text. Case insensitive.")
public class EqualsIgnoreCase implements IBaseExecutable
{
    @InputVar(label = "First string", description = "The first string. May be null.")
    public String text1;

    @InputVar(label = "Second string", description = "The second string. May be null.")
    public String text2;

    @OutputVar(label = "Result", description = "True if the strings are equal, or both are null.")
    public Boolean result;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception
    {
        // Both null gives true and exactly one null gives false. Otherwise the strings must have
        // the same length and match character by character ignoring case, so "Hello" equals
        // "hELLO" but not "Hello ".
        result = StringUtils.equalsIgnoreCase(text1, text2);
    }
}
