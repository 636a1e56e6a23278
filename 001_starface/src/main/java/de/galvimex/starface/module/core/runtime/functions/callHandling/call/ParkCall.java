/*
 * Parks the current caller. It applies a music-on-hold class to the caller channel, hands the
 * channel to parkCall with a timeout in seconds, then detaches the channel from the context and
 * returns its name in parkedChannel. That name is the input that IsParkedCallUp and PickParkedCall
 * take. Any exception is logged at debug level, and parkedChannel then keeps its previous value,
 * which is empty on a fresh instance.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

import org.apache.commons.lang3.StringUtils;

@Function(modifiesCalls = true, description = "Sends a caller into a 'parking lot'. The caller stays there until the defined timeout is reached or the call is picked up from the parking lot.")
public class ParkCall extends CallHandlingFunction {

    @InputVar(label = "Timeout", description = "Maximum number of seconds to hold the caller in parked state. If 0, then the caller will be parked for 24 hours.")
    public int timeout;

    @InputVar(label = "Music on hold", description = "Name of the music on hold to play, configured in extended settings. Default music is used if left empty.")
    public String mohClass = "";

    @OutputVar(type = VariableType.CALL_CHANNEL, label = "Channel", description = "The channel of the parked call.")
    public String parkedChannel = "";

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception {
        try {
            var mbo = context.provider().fetch(ModuleBusinessObject.class);
            var channelName = context.getCallerChannelName();
            // Zero or negative timeouts become 86400 seconds (24 * 60 * 60). The field itself is
            // overwritten, so a later read of timeout shows 86400.
            if (timeout < 1) {
                // take 24 hours as timeout
                timeout = 86400;
            }
            // A blank mohClass, such as the default empty string, is sent as the class named
            // "default".
            mbo.setMusicOnHold(channelName, StringUtils.defaultIfBlank(mohClass, "default"));
            mbo.parkCall(channelName, timeout);
            // After this the context no longer refers to the parked channel. PickParkedCall checks
            // for a null caller channel to choose between its two modes.
            context.setCallerChannelName(null);

            // Set only after parking returned without throwing.
            parkedChannel = channelName;
        } catch (Exception e) {
            log.debug("ParkCall Module", e);
        }
    }
}
