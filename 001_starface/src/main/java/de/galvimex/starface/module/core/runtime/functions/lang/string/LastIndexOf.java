/*
 * Finds the zero-based start of the last occurrence of a substring within the text and stores it
 * as the result, using StringUtils.lastIndexOf so that null input does not throw.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Returns the highest index of a string at which a specified substring occurs.")
public class LastIndexOf implements IBaseExecutable
{
    @InputVar(label = "Text", description = "String to search.")
    public String text;

    @InputVar(label = "Substring", description = "Substring to search for.")
    public String searchString;

    @OutputVar(label = "Result", description = "Last index of the substring in the input string, or -1 if the substring cannot be found or either string is empty.")
    public Integer result;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception
    {
        // Searching "aabaabaa" for "ab" gives 4, the later of the two matches at 1 and 4. A null
        // text or substring, or no match, gives -1.
        result = StringUtils.lastIndexOf(text, searchString);
    }
}
