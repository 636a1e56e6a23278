/*
 * Tests a text against a wildcard pattern by first turning the pattern into Java
 * regular-expression syntax with RegExpUtil and then matching the whole text with String.matches.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string.regexp;

import de.galvimex.commons.util.RegExpUtil;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(description = "Checks the given text against a simple-style pattern. Wildcard pattern '*' matches " +
						"zero or more characters. Pattern '?' matches exactly one character.")
public class SimpleMatch implements IBaseExecutable {

    @InputVar(label = "Text")
    public String text = "";

    @InputVar(
        label = "Pattern",
        description = "Wildcard pattern '*' matches one or more than one characters. Pattern '?' matches only one " +
        			  "character."
    )
    public String pattern = "";

    @OutputVar(
        label = "Matches",
        description = "True if, and only if, the entire text matches the pattern."
    )
    public Boolean matches = false;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // The converted form is written back into the pattern input field, so after execute that
        // field holds the Java pattern rather than the wildcard one the caller supplied.
        pattern = RegExpUtil.convertSimpleRegexpToJava(pattern);
        // As with any String.matches call, the entire text must fit the converted pattern, not
        // just part of it.
        matches = text.matches(pattern);
    }
}
