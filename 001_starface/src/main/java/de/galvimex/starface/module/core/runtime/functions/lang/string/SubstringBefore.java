/*
 * Keeps the part of a string before the first occurrence of a separator, computed in execute by
 * StringUtils.substringBefore and stored in result.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Gets the substring before the first occurrence of a separator.")
public class SubstringBefore implements IBaseExecutable {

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
        description = "Substring before the first occurrence of the separator. The separator is excluded."
    )
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // For "a.b.c" and "." the result is "a"; if the separator is not found or is null the
        // whole text comes back, an empty separator gives "", and an empty or null text is
        // returned unchanged.
        result = StringUtils.substringBefore(string, separator);
    }
}
