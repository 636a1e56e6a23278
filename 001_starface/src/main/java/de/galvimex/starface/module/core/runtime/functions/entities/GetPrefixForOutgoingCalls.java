/*
 * Returns the outgoing-call prefix held in the platform's settings cache as a string, or the empty
 * string when the cache reports none.
 */
package de.galvimex.starface.module.core.runtime.functions.entities;

import de.starface.core.asterisk.config.StarfaceSettingsCache;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(description = "Returns the prefix number from the Admin/Lines settings screen.")
public class GetPrefixForOutgoingCalls implements IBaseExecutable {

    @OutputVar(label = "Prefix", description = "Number in the range from 0 to 9, or the empty string if no prefix defined.")
    public String prefixForOutgoingCalls = "";

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        int prefix = context.provider()
                .fetch(StarfaceSettingsCache.class)
                .getAMT();
        // Any negative value counts as no prefix; zero is a valid prefix, which is why the test is
        // greater than -1. So getAMT returning 0 yields "0", and returning -1 yields "".
        this.prefixForOutgoingCalls = prefix > -1
                ? Integer.toString(prefix)
                : "";
    }
}
