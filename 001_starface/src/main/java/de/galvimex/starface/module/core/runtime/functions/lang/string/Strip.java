/*
 * Removes characters that belong to a given set from both ends of the input text via
 * StringUtils.strip, leaving inner characters untouched.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Strips every character in a set from the start and end of the given string.")
public class Strip implements IBaseExecutable {

    @InputVar(label = "Text", description = "The string to remove characters from.")
    public String text;
    @InputVar(label = "Strip", description = "Set of characters to remove. If empty, whitespace will be stripped.")
    public String stripChars;

    @OutputVar(label = "Result", description = "The stripped string.")
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Each end is trimmed until a character outside the set appears, so "xxabcyx" with "xy"
        // gives "abc". A null set strips whitespace, and a null text gives null.
        result = StringUtils.strip(text, stripChars);
    }
}
