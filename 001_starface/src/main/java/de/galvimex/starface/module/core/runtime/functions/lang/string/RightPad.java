/*
 * Extends the input text on the right to a target length by repeating a padding string, using
 * StringUtils.rightPad.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Pads a string on its right side with a substring to a specified word length.")
public class RightPad implements IBaseExecutable {

    @InputVar(label = "Text", description = "The string to pad.")
    public String text;
    /**
     * This is the total length wanted; a size not greater than the text length leaves the text
     * unchanged.
     */
    @InputVar(label = "Size", description = "Size to pad to.")
    public int size;
    @InputVar(label = "Padding", description = "String to pad with.")
    public String padString;

    @OutputVar(label = "Result", description = "Either the padded string or the original string if no padding was applied.")
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // The padding repeats and is cut at the target size, so "bat" to size 8 with "yz" gives
        // "batyzyzy". A null or empty padding is treated as a single space, and a null text gives
        // null.
        result = StringUtils.rightPad(text, size, padString);
    }
}
