/*
 * Builds a random string of decimal digits of the requested length with RandomStringUtils.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.RandomStringUtils;

@Function(description = "Creates a random string of numeric characters with the specified length.")
public class RandomNumeric implements IBaseExecutable {

    @InputVar(label = "Length", description = "Length of the string to create.")
    public int length = 10;

    @OutputVar(label = "Result", description = "The random string")
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // A length below one returns early and leaves result unassigned, so a new instance reports
        // null instead of an empty string.
        if (length < 1) return;

        // The output is text, so leading zeros are kept: length 3 can give "007".
        result = RandomStringUtils.randomNumeric(length);
    }
}
