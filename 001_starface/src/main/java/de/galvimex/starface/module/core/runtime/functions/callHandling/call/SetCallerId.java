/*
 * Replaces the caller name and number of the current caller channel with the given inputs and
 * inherits nothing for missing values. After the call is flagged as having a module-set caller ID,
 * the same values go to the channel through ModuleBusinessObject and to the call leg's
 * CallerIdContainer tagged as MODULE. Empty inputs are passed on as they are.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.callhandling.enums.CallerIdType;
import de.starface.callhandling.model.callerid.CallerIdContainer;
import de.starface.ch.processing.bo.api.pojo.data.PojoCall;
import de.starface.ch.processing.bo.api.pojo.data.PojoCallLeg;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

/**
 *  Sets information about the caller
 */
@Function(
        modifiesCalls = true,
        description = "Sets information about the caller."
)
public class SetCallerId extends CallHandlingFunction {
    @InputVar(
            label = "Caller name",
            description = "The name to be assigned to the caller"
    )
    public String callerName = "";

    @InputVar(
            label = "Caller number",
            description = "The number to be assigned to the caller"
    )
    public String callerNumber = "";

    @InputVar(
            label = "Set resolved",
            description = "Whether to set the incoming caller name as resolved by number"
    )
    public Boolean resolved = false;

    @Override
    public void executeImpl(final IAGIRuntimeEnvironment context) throws Exception {
        // GetCaller2 is executed before the try block, so any exception it raises escapes
        // executeImpl rather than being logged.
        final GetCaller2 gc = newGetCaller();
        gc.execute(context);
        try {
            final ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);

            final String channelName = context.getCallerChannelName();
            final PojoCall call = mbo.getPojoCallByChannelName(channelName);
            final PojoCallLeg callLeg = call.getCallLeg(channelName);
            final CallerIdContainer container = callLeg.getCallerIdContainer();

            // Set first, so the call is flagged as module-controlled before its caller data
            // changes.
            call.setCallerIdSetByModule(true);

            mbo.setCallerIdName(channelName, callerName, null);
            mbo.setCallerIdNumber(channelName, callerNumber, null);

            // Mirrors the channel-level name and number into the call leg's container, with the
            // name stored as the first name.
            container.setFirstname(callerName, CallerIdType.MODULE);
            container.setNumber(callerNumber, CallerIdType.MODULE);
            container.setAddressBookResolved(resolved);

            mbo.setCallerCallerId(channelName, callerName, callerNumber);
        }
        catch (Exception e) {
            // Errors inside the try are logged with the function name and swallowed, so callers
            // see a normal return even if the caller ID was only partly updated.
            log.error("Module-Function: SetCallerId", e);
        }
    }

    /**
     * Package-private and non-final, so a subclass in the same package can supply a different
     * GetCaller2 instance.
     */
    GetCaller2 newGetCaller(){
        return new GetCaller2();
    }

}
