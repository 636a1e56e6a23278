/*
 * Converts one input string to upper case, with execute storing the outcome of
 * StringUtils.upperCase in result.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Converts a string to upper case.")
public class UpperCase implements IBaseExecutable {

    @InputVar(
        label = "Text",
        description = "String to upper-case."
    )
    public String text;

    @OutputVar(
        label = "Result",
        description = "Upper-cased string."
    )
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // This one-argument form uses the JVM's default locale, so output for letters such as "i"
        // can differ between hosts; "abc" gives "ABC" and a null text gives null.
        result = StringUtils.upperCase(text);
    }
}
