/*
 * Splices a replacement string into the input text over an index range. StringUtils.overlay clamps
 * both indices and puts them in order.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Replaces a section of a text string with another string. A negative index is treated as zero. " +
        "An index greater than the string length is treated as the string length. The lowest of the two given indices will be the start index.")
public class Overlay implements IBaseExecutable {
    @InputVar(label = "Text", description = "The original string.")
    public String text;
    /**
     * A null replacement is treated as an empty string, so the range between the indices is simply
     * deleted.
     */
    @InputVar(label = "Replacement", description = "Replacement string.")
    public String overlay;
    @InputVar(label = "Start position", description = "Index to start replacement at (inclusive).")
    public Integer start = 0;
    @InputVar(label = "End position", description = "The index at which the replacement ends (exclusive).")
    public Integer end = 0;

    @OutputVar(label = "Result", description = "A new string with altered contents.")
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Example: "abcdef" with "zz", start 2 and end 4 gives "abzzef". Start 4 and end 2 give
        // the same result, because the smaller index becomes the start. A null text gives null.
        result = StringUtils.overlay(text, overlay, start, end);
    }
}
