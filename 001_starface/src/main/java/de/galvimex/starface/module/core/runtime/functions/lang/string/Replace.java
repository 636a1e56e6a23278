/*
 * Replaces occurrences of a substring from left to right, stopping after a maximum count, by
 * passing all four inputs to StringUtils.replace.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Replaces a substring within a string for a specific number of times with another substring.")
public class Replace implements IBaseExecutable {
    @InputVar(label = "Text", description = "The text in which to replace a substring.")
    public String text;
    @InputVar(label = "Replace", description = "Substring to replace.")
    public String replace;
    @InputVar(label = "Replacement", description = "String to replace with.")
    public String with;
    /**
     * Any negative value means no limit, and zero leaves the text unchanged.
     */
    @InputVar(label = "Times", description = "Maximum number of times to replace. -1 to replace all occurrences.")
    public Integer max = -1;

    @OutputVar(label = "Result", description = "New text string with replaced contents.")
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Example: "abaa" with "a" replaced by "z" and max 2 gives "zbza". A null or empty search
        // string or a null replacement returns the text as is, and a null text gives null.
        result = StringUtils.replace(text, replace, with, max);
    }
}
