/*
 * Returns the last characters of the input text, up to a given count, via StringUtils.right after
 * clamping a negative count to zero.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Gets the substring of a given length from the end of the given string.")
public class Right implements IBaseExecutable {

    @InputVar(label = "Text", description = "The original string.")
    public String text;
    @InputVar(label = "Length", description = "Length of the requested substring.")
    public Integer len = 0;

    @OutputVar(label = "Result", description = "The substring from the end of the string. If the original string is too short, the result " +
            "will be clipped.")
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // The negative count is overwritten in the input field and then yields an empty result.
        if (len < 0)
            len = 0;

        // Example: "abc" with 2 gives "bc", with 5 gives the whole "abc", and with 0 gives "". A
        // null text gives null.
        result = StringUtils.right(text, len);
    }
}
