/*
 * Converts the text to lower case and stores the converted copy as the result, delegating to
 * StringUtils.lowerCase.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Converts a string to lower case.")
public class LowerCase implements IBaseExecutable
{
    @InputVar(label = "Text", description = "String to lower-case.")
    public String text;

    @OutputVar(label = "Result", description = "Lower-cased string.")
    public String result;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception
    {
        // A null text gives a null result. The conversion follows the JVM default locale, so under
        // a Turkish locale "I" becomes a dotless "ı".
        result = StringUtils.lowerCase(text);
    }
}
