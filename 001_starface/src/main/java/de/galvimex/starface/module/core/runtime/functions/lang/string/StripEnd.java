/*
 * Removes characters that belong to a given set from the end of the input text via
 * StringUtils.stripEnd, leaving the start untouched.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Strips every character in a set from the end of the given string.")
public class StripEnd implements IBaseExecutable {

    @InputVar(label = "Text", description = "The string to remove characters from.")
    public String text;
    @InputVar(label = "Strip", description = "Set of characters to remove. If empty, whitespace will be stripped.")
    public String stripChars;

    @OutputVar(label = "Result", description = "The stripped string.")
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Trimming stops at the first character from the right that is not in the set, so "120.00"
        // with ".0" gives "12". A null set strips trailing whitespace, and a null text gives null.
        result = StringUtils.stripEnd(text, stripChars);
    }
}
