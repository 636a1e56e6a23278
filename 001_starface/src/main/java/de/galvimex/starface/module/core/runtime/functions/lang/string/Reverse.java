/*
 * Produces the input string with its characters in reverse order by delegating to
 * StringUtils.reverse.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Reverses a string, e.g. \"bat\" returns \"tab\".")
public class Reverse implements IBaseExecutable {

    @InputVar(label = "Text", description = "The string to reverse.")
    public String text;

    @OutputVar(label = "Result", description = "Reversed string")
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // A null text gives null and an empty text gives an empty string; "bat" gives "tab".
        result = StringUtils.reverse(text);
    }
}
