/*
 * Replaces every occurrence of a substring with another using StringUtils.replace, with no limit
 * on the count.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(name = "ReplaceAll", description = "Replaces all occurrences of a substring with another substring.")
public class ReplaceAll2 implements IBaseExecutable {
    @InputVar(label = "Text", description = "Text to search and replace in.")
    public String text;
    @InputVar(label = "Replace", description = "Substring to be replaced.")
    public String replace;
    @InputVar(label = "Replacement", description = "Substring to replace with.")
    public String with;

    @OutputVar(label = "Result", description = "New text string with replaced contents.")
    public String result = "";

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Returning here skips the assignment and leaves result at its current value.
        if (text == null) return;

        // Example: "aXbXc" with "X" replaced by "-" gives "a-b-c". A null or empty search string
        // or a null replacement returns the text unchanged.
        result = StringUtils.replace(text, replace, with);
    }
}
