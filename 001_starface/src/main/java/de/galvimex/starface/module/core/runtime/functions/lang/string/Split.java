/*
 * Breaks a string into a list at every match of a regular expression, using String.split and
 * wrapping the resulting array as a list.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Function(description = "Splits a string at matches of a given regular expression and returns a list of substrings.")
public class Split implements IBaseExecutable {

    @InputVar(label = "Text", description = "The string to split.")
    public String string;
    @InputVar(label = "Split", description = "Regular expression pattern of the delimiter at which to split.")
    public String regexp;

    @OutputVar(label = "List", description = "List of substrings.")
    public List<String> list;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // A null text or null pattern yields an empty modifiable list instead of failing.
        if (string == null || regexp == null) {
            list = new ArrayList<String>(0);
            return;
        }

        // Trailing empty strings are dropped: "a,b,," split on "," gives ["a","b"], while "" gives
        // a single empty element. An invalid pattern throws PatternSyntaxException.
        String[] res = string.split(regexp);
        // Arrays.asList gives a fixed-size list backed by the array, so adding or removing
        // elements throws UnsupportedOperationException.
        list = Arrays.asList(res);
    }
}
