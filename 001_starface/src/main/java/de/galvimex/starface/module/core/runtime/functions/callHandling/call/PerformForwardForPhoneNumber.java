/*
 * Applies the stored call-forward rule of a phone number to the current call. The number is
 * normalized through FastAgiHandler and mapped to a telephone number id. The chosen ForwardCase is
 * mapped to a ForwardType, and CallForwardMiddleware supplies the matching rule. If that rule
 * exists and is active, doForward either sends the caller to a voicemail box or redirects the
 * channel to the rule's number, and routing of the waiting AGI thread is cancelled. Blank input,
 * an unknown number or no active rule end without forwarding, and exceptions are logged.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import callhandling.FastAgiHandler;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.ch.routing.bo.api.AnnounceType;
import de.starface.domainobjects.enums.ForwardTarget;
import de.starface.domainobjects.enums.ForwardType;
import de.starface.domainobjects.mutables.CallForwardBean;
import de.starface.middleware.callforward.CallForwardMiddleware;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;
import de.galvimex.starface.persistence.connector.VoiceboxHandler;

import java.util.Collections;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@Function(modifiesCalls = true, description = "Forwards the current call according to the forwarding rules for the given phone number.")
public class PerformForwardForPhoneNumber extends CallHandlingFunction {

    /**
     * Each constant maps one-to-one onto a ForwardType in forwardCaseToForwardType.
     */
    public static enum ForwardCase {
        Always,
        Busy,
        Timeout
    }

    @InputVar(label = "Phone number", description = "Phone number whose forward rules should be used")
    public String phoneNumber;

    @InputVar(label = "Forward Case", description = "Forward case to use")
    public ForwardCase forwardCase = ForwardCase.Always;

    @OutputVar(label = "Forward found", description = "'true' if valid forward rule was found, 'false' otherwise")
    public boolean forwardFound;

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception {
        try {
            var mbo = context.provider().fetch(ModuleBusinessObject.class);
            var fah = context.provider().fetch(FastAgiHandler.class);
            var cfmw = context.provider().fetch(CallForwardMiddleware.class);
            var vbh = context.provider().fetch(VoiceboxHandler.class);

            // Checked after the four components are fetched, so a fetch failure is caught below
            // even for blank input.
            if (StringUtils.isBlank(phoneNumber)) {
                context.getLog().warn("No " + "phoneNumber" + " provided");
                return;
            }

            // The normalized extension is also passed on as the dialed extension for voicemail.
            var normalizedExtension  = fah.getSystemNumber4IncomingNumber(phoneNumber);
            var telephonenumberId = fah.getTelephonenumberIdForExtension(normalizedExtension);
            // A negative id means no telephone number matches the normalized extension.
            if (telephonenumberId < 0) {
                context.getLog().warn("No phone number like " + phoneNumber + " found");
                return;
            }

            // Optional.of throws on a null forwardCase, which ends in the catch below. The flatMap
            // yields empty when the middleware has no rule of that type.
            var forward = Optional.of(forwardCase)
                    .map(this::forwardCaseToForwardType)
                    .flatMap(type -> cfmw.getCallForwardForTelephoneNumberIdAndType(telephonenumberId, type));

            // A rule that exists but is inactive counts as not found, so forwardFound is true only
            // for an active rule.
            forwardFound = forward.map(CallForwardBean::getActive).orElse(false);
            if (forwardFound) {
                doForward(forward.get(), context, mbo, vbh, normalizedExtension);
                // Reached only if doForward returned without throwing. If forwarding throws,
                // forwardFound is already true but routing is not cancelled.
                context.getWaitingAgiThread().setCancelRoutingOfThread(true);
            } else {
                context.getLog().debug("No valid forward rule found for number: " + phoneNumber);
            }
        } catch (Exception e) {
            log.error("Answer Module", e);
        }
    }

    private void doForward(CallForwardBean forward, IAGIRuntimeEnvironment context, ModuleBusinessObject mbo, VoiceboxHandler voiceboxHandler, String dialedExtension) throws Exception {
        // Voicemail targets need a box id resolved from the rule's voicemail user. Any other
        // target is treated as a number to redirect to.
        if (forward.getForwardtarget() == ForwardTarget.VOICEMAILBOX) {
            String callerChannel = context.getCallerChannelName();
            String voicemailBoxID = voiceboxHandler.getVoicemailboxAsteriskId(forward.getVoicemailuserid());
            AnnounceType announceType = forwardTypeToAnnounceType(forward.getForwardtype());
            Collections.emptyList();
            // A blank box id ends forwarding with an exception, which executeImpl catches and
            // logs.
            if (StringUtils.isBlank(voicemailBoxID)) {
                throw new Exception("No valid voicemail box found");
            }
            mbo.voicemail(callerChannel, voicemailBoxID, announceType, dialedExtension);
        } else {
            // The rule's call number is used as stored, without the normalization applied to
            // phoneNumber.
            mbo.redirectToNumber(context.getCallerChannelName(), forward.getCallnumber());
        }
    }

    /**
     * The switch expression must cover all three constants to compile, so a new ForwardCase
     * constant needs a case here.
     */
    private ForwardType forwardCaseToForwardType(ForwardCase from) {
        return switch (from) {
            case Always -> ForwardType.ALWAYS;
            case Busy -> ForwardType.BUSY;
            case Timeout -> ForwardType.TIMEOUT;
        };
    }

    /**
     * ALWAYS maps to the BUSY announcement, and BUSY and TIMEOUT both map to UNAVAILABLE. The
     * result is the announcement type handed to mbo.voicemail.
     */
    private AnnounceType forwardTypeToAnnounceType(ForwardType from) {
        return switch (from) {
            case ALWAYS -> AnnounceType.BUSY;
            case BUSY, TIMEOUT -> AnnounceType.UNAVAILABLE;
        };
    }
}
