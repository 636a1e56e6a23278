/*
 * Cuts a string at the first occurrence of a separator and keeps what follows, with execute
 * passing both inputs to StringUtils.substringAfter and writing the outcome to result.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Gets the substring after the first occurrence of a separator.")
public class SubstringAfter implements IBaseExecutable {

    @InputVar(
        label = "Text",
        description = "String to get the substring from."
    )
    public String string;

    @InputVar(
        label = "Separator",
        description = "Separator to search for."
    )
    public String separator;

    @OutputVar(
        label = "Result",
        description = "Substring after the first occurrence of the separator. The separator is excluded."
    )
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // For "a.b.c" and "." the result is "b.c"; an empty or null text is returned as it is,
        // while a null separator or one not found in the text gives "" rather than the whole text.
        result = StringUtils.substringAfter(string, separator);
    }
}
