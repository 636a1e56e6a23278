/*
 * Replaces only the first occurrence of a substring with another, delegating to
 * StringUtils.replaceOnce.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Replaces the first occurrence of a substring with another substring")
public class ReplaceOnce implements IBaseExecutable {
    @InputVar(label = "Text", description = "Text to search and replace in.")
    public String text;
    @InputVar(label = "Replace", description = "Substring to replace.")
    public String replace;
    @InputVar(label = "Replacement", description = "String to replace with.")
    public String with;

    @OutputVar(label = "Result", description = "New text string with replaced contents.")
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Example: "abab" with "ab" replaced by "x" gives "xab", and replacing with "" deletes the
        // first match. A null text gives null, and a null or empty search string or a null
        // replacement returns the text unchanged.
        result = StringUtils.replaceOnce(text, replace, with);
    }
}
