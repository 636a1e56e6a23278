/*
 * Runs one Java regular expression against a text in two passes: first a whole-text test that sets
 * matches, then a scan that records every match with its groups in submatches. Both passes share
 * one compiled Pattern and one Matcher, so the matcher must be reset between them. An invalid
 * pattern throws PatternSyntaxException at compile, before either output is set.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string.regexp;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Function(description = "Checks text against a Java regular expression pattern")
public class EvalJavaRegexp implements IBaseExecutable {

    @InputVar(
        label = "Text",
        description = "Text to perform the match on."
    )
    public String text = "";

    @InputVar(
        label = "Pattern",
        description = "Regular expression pattern to match against."
    )
    public String javaRegexpPattern = "";

    @OutputVar(
        label = "Submatches",
        description = "List of lists of groups, one for each matched subsequence in the input text. The group at index 0 is the entire matched subsequence."
    )
    public List<List<String>> submatches;

    @OutputVar(
        label = "Matches",
        description = "True if, and only if, the entire text matches the pattern."
    )
    public boolean matches;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        final Pattern pattern = Pattern.compile(javaRegexpPattern);
        final Matcher matcher = pattern.matcher(text);

        // matches() leaves the matcher positioned after its attempt; the reset below is what makes
        // find() start again from the first character of the text.
        matches = matcher.matches();

        // Re-use latest matcher, happily skipping double compilation of regexp
        matcher.reset();

        submatches = new ArrayList<>();
        // Example: text "a1b2" with pattern "([a-z])(\d)" gives matches false, since the pattern
        // covers only two characters, and submatches [["a1","a","1"],["b2","b","2"]]; a group that
        // takes no part in a match is stored as null.
        while (matcher.find()) {
            final List<String> row = new ArrayList<>(matcher.groupCount() + 1);// start at group 0
            for (int i = 0; i <= matcher.groupCount(); i++) {
                row.add(matcher.group(i));
            }
            submatches.add(row);
        }
    }
}
