/*
 * Signals busy on the caller's channel with the user-busy hangup cause and hangs it up after a
 * wait. It then clears the caller channel name in the context so later functions see no caller.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.callhandling.enums.HangupCause;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

@Function(modifiesCalls = true, description = "Indicates busy to a call")
public class Busy extends CallHandlingFunction {

    @InputVar(label = "Seconds before hangup", description = """
        Seconds to wait before hangup, if 0 is specified\
        the busy-tone is played for 5 seconds (default value). Busy timeout will only work for ISDN/analog\
        connections, SIP connections will ignore the timeout.""")
    public int number;
    private final HangupCause hangupCause = HangupCause.USER_BUSY;

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception {
        try {
            ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
            String channelName = context.getCallerChannelName();
            // Values below 1, including the default 0 and negatives, become 5 seconds; 3 stays 3.
            int busySignalTime = number >= 1 ? number : 5;
            mbo.signalBusyAndHangup(channelName, hangupCause, busySignalTime);
            // Cleared only when the hangup call returns without throwing. On an exception the name
            // is kept and the error is logged at debug level.
            context.setCallerChannelName(null);
        } catch (Exception e) {
            log.debug("Busy Module", e);
        }
    }
}
