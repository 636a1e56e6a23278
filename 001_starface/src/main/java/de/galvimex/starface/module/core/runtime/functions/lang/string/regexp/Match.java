/*
 * Tests whether a whole text matches a Java regular expression, with execute delegating to
 * String.matches and storing the boolean in matches.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string.regexp;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(description = "Checks a text against a Java regular expression pattern.")
public class Match implements IBaseExecutable {

    @InputVar(
        label = "Text",
        description = "Text to perform the match on."
    )
    public String text = "";

    @InputVar(
        label = "Pattern",
        description = "Regular expression pattern to match against."
    )
    public String pattern = "";

    @OutputVar(
        label = "Matches",
        description = "True if, and only if, the entire text matches the pattern."
    )
    public Boolean matches = false;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // String.matches compiles the pattern on every call and requires the full text to match,
        // so "abc" against "a.c" is true but against "b" is false; an invalid pattern throws
        // PatternSyntaxException.
        matches = text.matches(pattern);
    }
}
