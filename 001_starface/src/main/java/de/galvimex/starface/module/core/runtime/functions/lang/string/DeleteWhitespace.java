/*
 * Strips every whitespace character from the input text when execute runs and stores the shortened
 * string as the result, delegating the work to Apache Commons StringUtils.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Deletes all whitespace characters from a string. A character is considered to be whitespace according to the Java definition: https://docs.oracle.com/javase/8/docs/api/java/lang/Character.html#isWhitespace-char-")
public class DeleteWhitespace implements IBaseExecutable
{
    @InputVar(label = "Text", description = "Input text")
    public String text;

    @OutputVar(label = "Result", description = "Result text")
    public String result;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception
    {
        // A null text yields a null result rather than an exception. For example, "  ab  c "
        // becomes "abc", and tabs and line breaks are removed as well.
        result = StringUtils.deleteWhitespace(text);
    }
}
