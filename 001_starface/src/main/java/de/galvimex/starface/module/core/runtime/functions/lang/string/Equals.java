/*
 * Compares two strings for exact, case-sensitive equality and stores the Boolean outcome,
 * accepting null for either input.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Checks whether two strings contain the same text. Case sensitive.")
public class Equals implements IBaseExecutable
{
    @InputVar(label = "First string", description = "The first string. May be null.")
    public String text1;

    @InputVar(label = "Second string", description = "The second string. May be null.")
    public String text2;

    @OutputVar(label = "Result", description = "True if equal, or if both strings are null.")
    public Boolean result;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception
    {
        // StringUtils.equals is null-safe: two nulls compare equal, and a single null against any
        // string, even an empty one, gives false. Otherwise the character sequences must match
        // exactly, so "Abc" and "abc" differ.
        result = StringUtils.equals(text1, text2);
    }
}
