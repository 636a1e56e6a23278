/*
 * Builds a random string of ASCII letters of the requested length with RandomStringUtils.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.RandomStringUtils;

@Function(description = "Creates a random string of alphabetic characters with the specified length.")
public class RandomAlphabetic implements IBaseExecutable {

    @InputVar(label = "Length", description = "Length of the string to create.")
    public int length = 10;

    @OutputVar(label = "Result", description = "The random string.")
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // For a length of zero or less the method returns before assigning, so result keeps
        // whatever it held, which is null on a new instance.
        if (length < 1) return;
        // Each character is drawn from a-z and A-Z, so the default length of 10 gives ten letters.
        result = RandomStringUtils.randomAlphabetic(length);
    }
}
