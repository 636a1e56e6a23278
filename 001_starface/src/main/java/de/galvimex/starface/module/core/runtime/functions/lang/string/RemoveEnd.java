/*
 * Drops a suffix from the input text through StringUtils.removeEnd when the text ends with it
 * exactly, and otherwise returns the text unchanged.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Removes a substring if it is at the end of a source string, otherwise returns the source string. " +
        "The substring must match exactly.")
public class RemoveEnd implements IBaseExecutable {
    @InputVar(label = "Text", description = "The source string. If empty, the result will be empty.")
    public String text;
    @InputVar(label = "Remove", description = "Substring to remove from the end. If empty, the result will be the source string.")
    public String remove;

    @OutputVar(label = "Result", description = "Same content as the input string, except with the substring removed if there was a match " +
            "at the end.")
    public String result;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        result = StringUtils.removeEnd(text, remove);
    }
}
