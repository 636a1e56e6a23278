/*
 * Prepends a padding string, repeated and cut as needed, until the text reaches the requested
 * size, using StringUtils.leftPad, and stores the outcome.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Pads a string on its left side with a substring to a specified word length.")
public class LeftPad implements IBaseExecutable
{
    @InputVar(label = "Text", description = "The string to pad.")
    public String text;

    @InputVar(label = "Size", description = "Size to pad to.")
    public int size;

    @InputVar(label = "Padding", description = "String to pad with.")
    public String padString;

    @OutputVar(label = "Result", description = "Either the padded string or the original string if no padding was applied.")
    public String result;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception
    {
        // "bat" with size 8 and "yz" gives "yzyzybat", with the last copy cut to fit. A size not
        // above the text length returns "bat" as is, null text gives null, and null or empty
        // padding means a single space.
        result = StringUtils.leftPad(text, size, padString);
    }
}
