/*
 * Overwrites the caller ID of the current caller channel with the values given to the module.
 * executeImpl first runs ensureValidInputValues, which executes a GetCaller2 and copies its values
 * into any unset inputs. getCallerIDNum then picks the number to publish. The chosen name and
 * number are written for the channel through ModuleBusinessObject and into the call leg's
 * CallerIdContainer tagged as MODULE, followed by the account and the combined caller ID. The fill
 * step changes the input fields themselves, so after a run they hold the inherited caller data.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.callhandling.enums.CallerIdType;
import de.starface.callhandling.model.callerid.CallerIdContainer;
import de.starface.ch.processing.bo.api.pojo.data.PojoCall;
import de.starface.ch.processing.bo.api.pojo.data.PojoCallLeg;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@Function(
        modifiesCalls = true,
        description = "Sets information about the caller. Not " +
                "changed or wrongly set fields will result in information inheritance from the previous caller settings."
)
public class SetCaller extends CallHandlingFunction {

    /**
     * Values 0 and anything below -1 count as unset and are replaced by the current caller's
     * account; -1 and positive IDs are kept as given.
     */
    @InputVar(
            label = "Calling account",
            description = "The account that calls.", type = VariableType.STARFACE_ACCOUNT
    )
    public int accountId;

    @InputVar(
            label = "Caller name",
            description = "The name to be assigned to the caller"
    )
    public String callerName = "";

    @InputVar(
            label = "Caller external number",
            description = "The external number to be assigned to the caller."
    )
    public String callerExtNumber = "";

    @InputVar(
            label = "Caller internal number",
            description = "The internal number to be assigned to the caller."
    )
    public String callerIntNumber = "";

    @InputVar(
            label = "Set resolved",
            description = "Whether to set the incoming caller name as resolved by number."
    )
    public Boolean resolved = false;

    @Override
    public void executeImpl(final IAGIRuntimeEnvironment context) throws Exception
    {
        // Runs outside the try block, so a failure while reading the current caller propagates out
        // of executeImpl instead of being logged and swallowed like the later steps.
        ensureValidInputValues(context);
        final String callerIDNum = getCallerIDNum();
        try {
            final ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);

            final String channelName = context.getCallerChannelName();
            final PojoCall call = mbo.getPojoCallByChannelName(channelName);
            final PojoCallLeg callLeg = call.getCallLeg(channelName);
            final CallerIdContainer container = callLeg.getCallerIdContainer();

            // Set before any caller data changes, flagging the call's caller ID as set by a
            // module.
            call.setCallerIdSetByModule(true);

            mbo.setCallerIdName(channelName, callerName, null);
            mbo.setCallerIdNumber(channelName, callerIDNum, null);

            // The container receives the same name and number as the channel-level calls above, so
            // both views of the caller match; the name goes into the first-name slot.
            container.setFirstname(callerName, CallerIdType.MODULE);
            container.setNumber(callerIDNum, CallerIdType.MODULE);
            container.setAddressBookResolved(resolved);

            mbo.setCallerAccountId(channelName, accountId);
            mbo.setCallerCallerId(channelName, callerName, callerIDNum);

        }
        catch (Exception e) {
            // Any failure after the fill step is only logged and the method returns normally,
            // possibly with only some of the caller fields updated.
            log.error("Module-Function: SetCaller", e);
        }
    }

    // Fills unset or invalid inputs with the current caller's values
    private void ensureValidInputValues(final IAGIRuntimeEnvironment context) throws Exception {
        final GetCaller2 gc = newGetCaller();
        gc.execute(context);
        // Example: an accountId of -5 or 0 is replaced by gc.account, while -1 or 42 are left
        // unchanged.
        if (accountId == 0 || accountId < -1) accountId = gc.account;
        // Blank covers null, empty and whitespace-only text, so a name of "  " is also inherited
        // from the current caller.
        if (StringUtils.isBlank(callerName)) callerName = gc.callerName;
        if (StringUtils.isBlank(callerExtNumber)) callerExtNumber = gc.callerExtNumber;
        if (StringUtils.isBlank(callerIntNumber)) callerIntNumber = gc.callerIntNumber;
    }

    private String getCallerIDNum() {
        // Uses the external number unless it is exactly "0", in which case the internal number is
        // used: external "0" with internal "123" yields "123", while external "0301234" is
        // returned as is.
        return Optional.of(callerExtNumber).filter(s -> !"0".equalsIgnoreCase(s)).orElse(callerIntNumber);
    }

    /**
     * Package-private and non-final, so a subclass in the same package can supply a different
     * GetCaller2 instance.
     */
    GetCaller2 newGetCaller(){
        return new GetCaller2();
    }

}
