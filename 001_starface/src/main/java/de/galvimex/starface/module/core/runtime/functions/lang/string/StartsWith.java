/*
 * Tests whether a string begins with a given prefix using String.startsWith, mapping missing
 * inputs to false.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(description = "Checks whether a string starts with a specified prefix.")
public class StartsWith implements IBaseExecutable {

    @InputVar(label = "Text", description = "The string to check.")
    public String string;
    @InputVar(label = "Suffix", description = "The suffix to check for.")
    public String prefix;

    @OutputVar(label = "Result", description = "True if the string starts with the given prefix or the prefix is an empty string.")
    public Boolean result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // If either input is null the result is false rather than an exception, so a null text
        // with a null prefix still counts as no match.
        if (string == null || prefix == null) {
            result = false;
            return;
        }

        // The check is case-sensitive, and an empty prefix always matches, so "abc" gives true
        // with both "" and "ab".
        result = string.startsWith(prefix);
    }
}
