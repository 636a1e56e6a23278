/*
 * Returns part of the input text chosen by a start index and a length. It passes both values to
 * StringUtils.mid after raising a negative length to zero.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Gets a substring from the input string. The substring starts at a certain index and has a certain length.")
public class Mid implements IBaseExecutable {

    @InputVar(label = "Text", description = "String to get the substring from.")
    public String text;
    /**
     * StringUtils.mid treats a negative start as zero, so the substring then begins at the first
     * character.
     */
    @InputVar(label = "Start", description = "Index to start at, inclusive.")
    public Integer pos = 0;
    @InputVar(label = "Length", description = "Length of the requested substring.")
    public Integer len = 0;

    @OutputVar(label = "Result", description = "Returned substring of characters. If the starting index exceeds the input length " +
            "the result is empty. If the length (plus starting index) exceeds the input length, the result is clipped.")
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // A negative length is replaced with zero, so StringUtils.mid returns an empty string; the
        // input field itself is overwritten.
        if (len < 0)
            len = 0;

        // Example: text "abcdef" with pos 2 and len 3 gives "cde", len 10 gives "cdef", pos 9
        // gives "", and a null text gives null.
        result = StringUtils.mid(text, pos, len);
    }
}
