/*
 * Reports where in the text the first character appears that belongs to a given set of characters,
 * using StringUtils.indexOfAny, and stores that zero-based index.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Returns the index of the first occurrence of any character from a second string in the first string.")
public class IndexOfAny implements IBaseExecutable
{
    @InputVar(label = "Text", description = "String to search.")
    public String text;

    @InputVar(label = "Characters", description = "String with the characters to search for.")
    public String searchChars;

    @OutputVar(label = "Result", description = "Index of the first matching character in the input string, or -1 if no match was found or either string is empty.")
    public Integer result;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception
    {
        // Each character of searchChars counts on its own, not as a sequence. For "zzabyycdxx"
        // with "by" the result is 3, the position of 'b'. Null or empty input, or no match, gives
        // -1.
        result = StringUtils.indexOfAny(text, searchChars);
    }
}
