/*
 * Looks up which number a phone number's calls are forwarded to, for one kind of forwarding.
 * execute rejects a blank number and resolves it to a telephone number id through the FastAgi
 * handler. It asks the call-forward middleware for the forwarding of the chosen kind, and keeps
 * the target only if that forwarding is active and points at a call number. Every early exit
 * leaves targetNumber as the empty string, and the two input checks also log a warning.
 */
package de.galvimex.starface.module.core.runtime.functions.entities;

import callhandling.FastAgiHandler;

import de.starface.domainobjects.enums.ForwardTarget;
import de.starface.domainobjects.mutables.CallForwardBean;
import de.starface.middleware.callforward.CallForwardMiddleware;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Returns the target number of a configured forwarding for a phone number.")
public class GetForwardForPhoneNumber implements IBaseExecutable {

    @InputVar(label = "Phone number", description = "Phone number for which the forwarding was set")
    public String phoneNumber = "";

    @InputVar(label = "Forward Type", description = "The kind of forwarding that was configured for the phone " +
            "number: always, when the number is busy, or after a timeout of not answering a call.")
    public ForwardType type = ForwardType.Always;

    @OutputVar(label = "Target number", description = "The number to which calls are forwarded to. This will be empty if there no forwarding set for the phone number, or if forwarding is disabled.")
    public String targetNumber = "";

    /**
     * Local choices offered to the caller; getCallForward upper-cases their names and looks them
     * up in the platform's ForwardType enum.
     */
    private enum ForwardType {
        Always,
        Busy,
        Timeout
    }

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {

        if (StringUtils.isBlank(phoneNumber)) {
            context.getLog().warn("No phoneNumber provided in GetForwardForPhoneNumber");
            return;
        }

        // The number is first mapped to the system's form and then to its id; a negative id means
        // no match.
        int id = computePhoneNumberId(context);
        if (id < 0) {
            String msg = "No phone number like " + phoneNumber + " found in system (GetForwardForPhoneNumber)";
            context.getLog().warn(msg);
            return;
        }

        // A forwarding that is inactive, or whose target kind is anything other than CALLNUMBER,
        // yields the empty string as well, as does an empty result from the middleware.
        this.targetNumber =
                getCallForward(context, id, this.type)
                        .filter(CallForwardBean::getActive)
                        .filter(forwardBean -> forwardBean.getForwardtarget() == ForwardTarget.CALLNUMBER)
                        .map(CallForwardBean::getCallnumber)
                        .orElse("");
    }

    private Optional<CallForwardBean> getCallForward(
            IRuntimeEnvironment context,
            int id,
            ForwardType type
    ) {
        CallForwardMiddleware cfm = context.provider().fetch(CallForwardMiddleware.class);
        // For example Busy becomes BUSY and Timeout becomes TIMEOUT; valueOf throws
        // IllegalArgumentException if the platform enum has no constant of that name.
        de.starface.domainobjects.enums.ForwardType requestedForwardType = de.starface.domainobjects.enums.ForwardType.valueOf(StringUtils.upperCase(type.name()));
        return cfm.getCallForwardForTelephoneNumberIdAndType(id, requestedForwardType);
    }

    private int computePhoneNumberId(IRuntimeEnvironment context) {
        FastAgiHandler fah = context.provider().fetch(FastAgiHandler.class);
        String normalizedExtension = fah.getSystemNumber4IncomingNumber(phoneNumber);
        int id = fah.getTelephonenumberIdForExtension(normalizedExtension);
        return id;
    }

}
