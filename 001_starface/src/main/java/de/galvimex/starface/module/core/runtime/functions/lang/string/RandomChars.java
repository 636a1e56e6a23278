/*
 * Builds a random string of the requested length from a caller-supplied character set, or from
 * printable ASCII when no set is given.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.RandomStringUtils;

@Function(description = "Creates a random string of specified length. The returned string consists entirely of characters from the given character set.")
public class RandomChars implements IBaseExecutable {
    @InputVar(label = "Length", description = "Length of the random string to create.")
    public Integer length = 10;
    @InputVar(description = "Set of characters to use. If empty, the set of printable ASCII characters will be used.")
    public String chars;


    @OutputVar(label = "Result", description = "The random string.")
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // A length below one returns without assigning result, which stays null on a new instance.
        if (length < 1) return;

        // Null and empty sets take the same branch, so an empty set never reaches
        // RandomStringUtils.random.
        if (chars == null || chars.isEmpty()) {
            result = RandomStringUtils.randomAscii(length);
        } else {
            // Characters are picked from the given string by position, so a character listed twice
            // is twice as likely to appear; chars "ab" with length 4 could give "abba".
            result = RandomStringUtils.random(length, chars);
        }
    }
}
