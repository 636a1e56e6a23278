/*
 * Extracts the text enclosed by an opening and a closing separator, with execute passing the three
 * inputs to StringUtils.substringBetween and writing the first such span into result.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Gets the substring between two separators. Only the first match is returned.")
public class SubstringBetween implements IBaseExecutable {

    @InputVar(
        label = "Text",
        description = "String to get the substring from."
    )
    public String string;

    @InputVar(
        label = "Open",
        description = "Opening separator."
    )
    public String open;

    @InputVar(
        label = "Close",
        description = "Closing separator."
    )
    public String close;

    @OutputVar(
        label = "Result",
        description = "Substring before the first occurrence of the separator. The separators are excluded. Empty if either separator is empty. Null if either separator cannot be found."
    )
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // The close is searched for only after the first open, so "x[ab]y[cd]" with "[" and "]"
        // gives "ab"; if open is absent, no close follows it, or any input is null, the result is
        // null, and with both separators empty it is "".
        result = StringUtils.substringBetween(string, open, close);
    }
}
