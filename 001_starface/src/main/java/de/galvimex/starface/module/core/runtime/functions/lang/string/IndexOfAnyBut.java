/*
 * Finds the first position in the text whose character is absent from a given character set, using
 * StringUtils.indexOfAnyBut, and stores that zero-based index.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Returns the index in a string of the first character which is not in a second string.")
public class IndexOfAnyBut implements IBaseExecutable
{
    @InputVar(label = "Text", description = "String to search.")
    public String text;

    @InputVar(label = "Characters", description = "String with the characters to search for.")
    public String searchChars;

    @OutputVar(label = "Result", description = "Index of the first non-matching character in the input string, or -1 if no match was found or either string is empty.")
    public Integer result;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception
    {
        // Scanning "zzabyycdxx" with "za" skips 'z', 'z' and 'a' and stops at 'b', giving 3. If
        // every character is in the set, or either input is null or empty, the result is -1.
        result = StringUtils.indexOfAnyBut(text, searchChars);
    }
}
