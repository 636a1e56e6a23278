/*
 * Joins the input string to itself a given number of times using StringUtils.repeat.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Repeats a string for the specified number of times.")
public class Repeat implements IBaseExecutable {

    @InputVar(label = "Repeat", description = "The string to repeat.")
    public String text;
    /**
     * The default of one returns a string equal to the input.
     */
    @InputVar(label = "Times", description = "Number of times to repeat the string, negative values are treated as zero.")
    public Integer repeat = 1;

    @OutputVar(label = "Result", description = "A new string consisting of the original string repeated.")
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Example: "ab" with 3 gives "ababab", zero or a negative count gives "", and a null text
        // gives null. The result length grows linearly with the count.
        result = StringUtils.repeat(text, repeat);
    }
}
