/*
 * Tests whether the text ends with the given suffix and stores the answer as a Boolean result,
 * treating missing input as a negative answer.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(description = "Checks whether a string ends with a particular suffix.")
public class EndsWith implements IBaseExecutable
{
    @InputVar(label = "Text", description = "The string to check.")
    public String string;

    @InputVar(label = "Suffix", description = "The suffix to check for.")
    public String suffix;

    @OutputVar(label = "Result", description = "True if the string ends with the given suffix or the suffix is an empty string.")
    public Boolean result;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception
    {
        // A null text or suffix yields false instead of calling endsWith on a null reference.
        if(string == null || suffix == null)
        {
            result = false;
        }
        else
        {
            // The match is case sensitive, and an empty suffix matches any non-null text, so
            // "report.pdf" gives true for both ".pdf" and "".
            result = string.endsWith(suffix);
        }
    }
}
