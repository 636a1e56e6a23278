/*
 * Builds a random string of ASCII letters and digits of the requested length with
 * RandomStringUtils; RandomChars handles custom character sets.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.RandomStringUtils;

@Function(description = "Creates a random string of alpha-numeric characters with the specified length. See the function 'RandomChars'" +
        " to create strings containing only specific characters.")
public class RandomAlphanumeric implements IBaseExecutable {

    @InputVar(label = "Length", description = "The length of the string to create.")
    public int length = 10;

    @OutputVar(label = "Result", description = "The random string.")
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // A length of zero or less leaves result untouched rather than producing an empty string,
        // so a new instance reports null.
        if (length < 1) return;
        // Characters come from a-z, A-Z and 0-9, with no guarantee that both letters and digits
        // appear in a given result.
        result = RandomStringUtils.randomAlphanumeric(length);
    }
}
