/*
 * Deletes every occurrence of a substring from the input text via StringUtils.remove and stores
 * what remains.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Removes all occurrences of a substring from the source string.")
public class Remove implements IBaseExecutable {
    @InputVar(label = "Text", description = "The source string. If empty, the result will be empty.")
    public String text;
    @InputVar(label = "Remove", description = "Substring to remove. If empty, the result will be the source string.")
    public String remove;

    @OutputVar(label = "Result", description = "Same content as the input string, except with all matching substrings removed.")
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Matches are found left to right without overlap, so "queued" with "ue" gives "qd". A
        // null or empty text is returned as is, and a null or empty remove leaves the text
        // unchanged.
        result = StringUtils.remove(text, remove);
    }
}
