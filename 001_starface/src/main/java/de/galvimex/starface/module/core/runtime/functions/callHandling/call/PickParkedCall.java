package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

/**
 * Without a caller channel, the parked leg is checked first. If it is down, successful stays false
 * and the caller channel is unchanged.
 */
@Function(modifiesCalls = true, description = "Picks up a parked call from the 'parking lot'. If the caller has already hung up, picking up will fail and return false")
public class PickParkedCall implements IAGIJavaExecutable {

    @InputVar(type = VariableType.CALL_CHANNEL, label = "Channel",
            description = "Channel of the parked call (i.e. the returned channel of the function ParkCall)", valueByValueAllowed = false)
    public String parkedChannel = "";

    @OutputVar(label = "Successful", description = "True if pick up was successful")
    public boolean successful;

    @Override
    public void execute(IAGIRuntimeEnvironment context) throws InterruptedException {
        try {
            var mbo = context.provider().fetch(ModuleBusinessObject.class);
            var callerChannelName = context.getCallerChannelName();

            // there are two options:
            // 1. there is a caller channel -> the parked call is unparked to the caller
            // 2. there is no caller channel -> the parked call itself is picked up if it is still up

            if (callerChannelName != null) {
                // option 1. -> unpark the parked call to the caller
                context.setCallerChannelName(parkedChannel);
                // The caller channel was already switched to the parked channel before this call,
                // so it is switched even if unparking fails.
                successful = mbo.unparkCall(parkedChannel, callerChannelName);
            } else {
                // option 2. -> pick up call immediately from parking lot
                if (mbo.isParkedCallLegUp(parkedChannel)) {
                    successful = mbo.unparkCall(parkedChannel);
                    // Set only after unparking, so following functions act on the picked-up call.
                    context.setCallerChannelName(parkedChannel);
                }
            }
        } catch (Exception e) {
            // Failures are logged at debug level only, and successful keeps its previous value.
            context.getLog().debug("PickParkedCall Module", e);
        }
    }
}
