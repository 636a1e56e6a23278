/*
 * Compares two strings from the start and stores the zero-based index of the first character where
 * they diverge, using StringUtils.indexOfDifference.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Compares two strings and returns the index at which they begin to differ. Example: The difference between \"I am a machine\" and \"I am a robot\" is '7'.")
public class IndexOfDifference implements IBaseExecutable
{
    @InputVar(label = "First string", description = "The first string.")
    public String str1;

    @InputVar(label = "Second string", description = "The second string.")
    public String str2;

    @OutputVar(label = "Result", description = "Index of the difference, or -1 if both strings are equal.")
    public Integer result;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception
    {
        // For "abcde" and "abxyz" the result is 2. When one string is a prefix of the other, as
        // with "ab" and "abc", the result is the shorter length, 2. Equal strings or two nulls
        // give -1, and one null gives 0.
        result = StringUtils.indexOfDifference(str1, str2);
    }
}
