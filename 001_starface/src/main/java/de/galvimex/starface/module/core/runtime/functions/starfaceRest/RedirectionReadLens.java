/*
 * Reads one chosen field out of a STARFACE REST redirection and writes it to propertyValue. The
 * caller sets redirectObject and propertyName, then calls execute, which switches on the name.
 * Plain fields come straight from getters. The Is… trigger and destination cases test the runtime
 * class of the trigger or destination. The destination and timeout cases read a value that only
 * one subtype carries, and give null for any other subtype.
 */
package de.galvimex.starface.module.core.runtime.functions.starfaceRest;

import de.starface.rest.redirects.model.RedirectAlwaysTrigger;
import de.starface.rest.redirects.model.RedirectBusyTrigger;
import de.starface.rest.redirects.model.RedirectMailboxDestination;
import de.starface.rest.redirects.model.RedirectPhoneNumberDestination;
import de.starface.rest.redirects.model.RedirectTimeoutTrigger;
import de.starface.rest.redirects.model.Redirection;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(description = "Reads the fields of a redirection object.")
public class RedirectionReadLens implements IBaseExecutable {

    @InputVar(label = "Redirection", valueByValueAllowed = false)
    public Redirection redirectObject;

    /**
     * Each constant selects one case in execute. Id, PhoneNumber, IsEnabled and IsGroupNumber come
     * from plain getters, the other Is… constants yield a Boolean from an instanceof test, and the
     * last three yield a subtype value or null.
     */
    public enum RedirectFields {
        Id,
        PhoneNumber,
        IsEnabled,
        IsBusyRedirection,
        IsAllwaysRedirection,
        IsTimeoutRedirection,

        IsMailBoxDestination,
        IsPhoneNumberDestination,
        IsGroupNumber,

        DestinationPhoneNumber,
        DestinationMailbox,
        RedirectTimeout
    }

    @InputVar(label = "Property name", valueByReferenceAllowed = false)
    public RedirectFields propertyName = RedirectFields.Id;

    @OutputVar(label = "Property value")
    public Object propertyValue;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // With no redirection the method returns before the switch, so propertyValue keeps
        // whatever it held from an earlier run.
        if (redirectObject == null)
            return;
        Redirection redirection = (Redirection) redirectObject;

        switch (propertyName) {
            case Id:
                propertyValue = redirection.getId();
                break;
            case PhoneNumber:
                propertyValue = redirection.getPhoneNumber();
                break;
            case IsEnabled:
                propertyValue = redirection.isEnabled();
                break;
            case IsBusyRedirection:
                // A null trigger fails every instanceof test, so all three trigger checks then
                // give false; the same holds for a null destination in the two destination checks.
                propertyValue = redirection.getRedirectTrigger() instanceof RedirectBusyTrigger;
                break;
            case IsAllwaysRedirection:
                propertyValue = redirection.getRedirectTrigger() instanceof RedirectAlwaysTrigger;
                break;
            case IsTimeoutRedirection:
                propertyValue = redirection.getRedirectTrigger() instanceof RedirectTimeoutTrigger;
                break;
            case IsMailBoxDestination:
                propertyValue = redirection.getRedirectDestination() instanceof RedirectMailboxDestination;
                break;
            case IsPhoneNumberDestination:
                propertyValue = redirection.getRedirectDestination() instanceof RedirectPhoneNumberDestination;
                break;
            case IsGroupNumber:
                propertyValue = redirection.isGroupNumber();
                break;
            case DestinationPhoneNumber:
                // Reset first, so that a redirection whose destination is a mailbox or null yields
                // null rather than a value left from an earlier run.
                propertyValue = null;
                if (redirection.getRedirectDestination() instanceof RedirectPhoneNumberDestination)
                    propertyValue = ((RedirectPhoneNumberDestination) redirection.getRedirectDestination())
                            .getPhoneNumber();
                break;
            case DestinationMailbox:
                propertyValue = null;
                if (redirection.getRedirectDestination() instanceof RedirectMailboxDestination)
                    propertyValue = ((RedirectMailboxDestination) redirection.getRedirectDestination()).getMailboxId();
                break;
            case RedirectTimeout:
                propertyValue = null;
                // Only the timeout trigger carries a timeout; a busy, always or null trigger
                // leaves the value null.
                if (redirection.getRedirectTrigger() instanceof RedirectTimeoutTrigger)
                    propertyValue = ((RedirectTimeoutTrigger) redirection.getRedirectTrigger()).getTimeout();
                break;
        }
    }
}
