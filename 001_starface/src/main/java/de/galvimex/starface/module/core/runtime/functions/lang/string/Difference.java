/*
 * Computes the tail of the second input that follows the longest common prefix of both inputs,
 * using StringUtils.difference, and stores it as the result.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Compares two strings and returns the remainder of the second string, starting with the first character where the two strings differ. Example: The difference between \"I am a machine\" and \"I am a robot\" is \"robot\".")
public class Difference implements IBaseExecutable
{
    @InputVar(label = "First string", description = "The first string.")
    public String text1;

    @InputVar(label = "Second string", description = "The second string.")
    public String text2;

    @OutputVar(label = "Result", description = "The portion of string 2 where it differs from string 1 or an empty string if both are equal.")
    public String result;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception
    {
        // For "abc" and "abxyz" the strings first differ at index 2, so the result is "xyz". Equal
        // inputs give an empty string, and if one input is null the other input is returned
        // unchanged.
        result = StringUtils.difference(text1, text2);
    }
}
