/*
 * Replaces the dialed number of the current caller's call leg. It looks up the call and leg by the
 * caller channel and writes the number through the ModuleBusinessObject. It then copies the number
 * into the leg's caller-id container and dialed extension, and flags the waiting AGI thread that
 * the dialed extension changed. Errors are logged, and no later step runs.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.ch.processing.bo.api.pojo.data.PojoCall;
import de.starface.ch.processing.bo.api.pojo.data.PojoCallLeg;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

import java.util.Optional;

@Function(modifiesCalls = true, description = "Resets the number to be called by the current caller. Use this with caution!")
public class SetCalledNumber extends CallHandlingFunction {

    @InputVar(label = "Called number", description = "The number must be in the format which the outgoing line supports, e.g. '00497211510322'.")
    public String calledNumber = "";

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception {
        try {
            var mbo = context.provider().fetch(ModuleBusinessObject.class);
            var callerChannel = context.getCallerChannelName();
            // If no call is found for the channel, the following calls fail before any change is
            // made, and the catch logs it.
            final PojoCall call = mbo.getPojoCallByChannelName(callerChannel);
            final PojoCallLeg callLeg = call.getCallLeg(callerChannel);

            mbo.setCalledExtension(
                    call.getCallId(),
                    callLeg.getCallLegId(),
                    calledNumber);

            // The container is updated only if present, and its current caller-id type is kept.
            if (callLeg.getCallerIdContainer() != null) {
                callLeg.getCallerIdContainer().setDialednumber(calledNumber, callLeg.getCallerIdContainer().getCurrentCallerIdType());
            }

            // The flag is set only when a waiting AGI thread exists.
            Optional.ofNullable(context.getWaitingAgiThread())
                    .ifPresent(wt -> wt.setDialedExtensionChanged(true));

            // The leg object is updated last, after the business object and the container.
            callLeg.setDialedExtension(calledNumber);
        } catch (Exception e) {
            log.error("Module-Function: SetCalledNumber", e);
        }
    }
}
