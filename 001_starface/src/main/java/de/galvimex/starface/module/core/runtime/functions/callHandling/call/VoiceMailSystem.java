/*
 * Sends the current caller into the main voicemail system for a mailbox in the "default" context.
 * If the configured mailbox number is non-negative and that mailbox exists, the caller is
 * connected directly. Otherwise askForMailbox plays prompts and collects digits until an existing
 * mailbox is entered or the channel hangs up. A mailbox reached by prompting is opened only when
 * it has a password; otherwise the caller hears a no-password notice. askForMailbox signals a
 * hang-up by setting the context's caller channel name to null, which executeImpl checks before
 * going on.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.ch.routing.bo.api.CallRoutingException;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;
import de.galvimex.starface.persistence.connector.VoiceboxHandler;

import org.apache.commons.lang3.tuple.Pair;

@Function(
        modifiesCalls = true,
        description = "Sends the caller to a specific voicemail box in the main voicemail system for checking voicemails. " +
                "If the voicemail box has no password set, it will not be possible to enter it."
)
public class VoiceMailSystem extends CallHandlingFunction {

    /**
     * Prompt names passed to playBackgroundAndGetDtmf: the first request for a mailbox, the retry
     * after a number with no mailbox, and the no-password notice.
     */
    private static final String MAILBOX = "vm-mailbox";
    private static final String MAILBOX_INCORRECT = "vm-incorrect-mailbox";
    private static final String MAILBOX_NO_PASSWORD = "vm-no-password";

    @InputVar(
            label = "Mailbox No.",
            description = "The number of the voicemail box to send the caller to. The number can be found in the user's configuration where it is shown as *9XX " +
                    "- the XX being the mailbox No. If the mailbox No. is '-1', the caller will be asked for it and only password-secured mailboxes will be accessible"
    )
    public int voicemailid = -1;

    @InputVar(
            label = "Check password",
            description = "If 'false' is selected, the caller will not be asked for the mailbox password."
    )
    public boolean checkPassword = true;

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception {
        try {
            final ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
            final VoiceboxHandler vbh = context.provider().fetch(VoiceboxHandler.class);
            String callerChannel = context.getCallerChannelName();
            // Example: voicemailid 12 with an existing mailbox connects at once, without the
            // password check; -1, or a number with no mailbox, falls through to prompting.
            if(voicemailid > -1 && mailboxExists(String.valueOf(voicemailid), vbh)){
                connectToMailbox(callerChannel, String.valueOf(voicemailid), mbo);
            } else {
                final String mailboxId = askForMailbox(context, callerChannel, mbo, vbh);
                // askForMailbox clears the channel name on hang-up or routing errors, so execution
                // stops here instead of acting on a channel that is gone.
                if(context.getCallerChannelName() == null){
                    return;
                }
                // Only prompted mailboxes are limited to password-protected ones; the directly
                // configured path above makes no such check.
                final boolean securedMailbox = vbh.hasVoicemailUserPassword("default", mailboxId);
                if(securedMailbox){
                    connectToMailbox(callerChannel, mailboxId, mbo);
                } else {
                    // Answers the channel so that the no-password notice can be played to the
                    // caller.
                    mbo.answer(callerChannel,1);
                    mbo.playBackgroundAndGetDtmf(callerChannel, MAILBOX_NO_PASSWORD, 0, 0);
                }
            }
        } catch (Exception e) {
            // Exceptions are logged only when debug logging is enabled, so in normal operation a
            // failure here leaves no log entry.
            if(context.getLog().isDebugEnabled()){
                log.debug("VoiceMailSystem", e);
            }
        }
    }


    private String askForMailbox(final IAGIRuntimeEnvironment context,
                                 final String callerChannel,
                                 final ModuleBusinessObject mbo,
                                 final VoiceboxHandler vbh){

        String result = "";
        boolean channelHanguped = false;
        try {
            // The left side of the pair holds the entered digits and the right side whether the
            // channel hung up, as the two lines below read them.
            Pair<String, Boolean> dtmfChannelHangup = playBack(callerChannel, MAILBOX, mbo);
            result = dtmfChannelHangup.getLeft();
            channelHanguped = dtmfChannelHangup.getRight();

            // Repeats the incorrect-mailbox prompt until the digits match an existing mailbox or a
            // hang-up is reported; the loop has no retry count.
            while(!mailboxExists(result, vbh) && !channelHanguped){
                dtmfChannelHangup = playBack(callerChannel, MAILBOX_INCORRECT, mbo);
                result = dtmfChannelHangup.getLeft();
                channelHanguped = dtmfChannelHangup.getRight();
            }

            // A hang-up is passed back by clearing the context's channel name; the digits returned
            // alongside it are then ignored by executeImpl.
            if(channelHanguped) {
                context.setCallerChannelName(null);
                log.info("Channel " + callerChannel + " hanguped");
            }
        } catch (CallRoutingException|IllegalArgumentException e) {
            // Routing or argument errors are treated like a hang-up: the channel name is cleared
            // and the digits read so far, or "" if none, are returned.
            context.setCallerChannelName(null);
            log.info("Call has already been completed.");
        }

        return result;
    }

    private void connectToMailbox(final String callerChannel, final String mailboxId, final ModuleBusinessObject mbo){
        // If password check shall be evaluated, the option parameter has to be an empty string.
        final String options = checkPassword ? "" : "s";
        mbo.voiceMailMain(callerChannel, mailboxId + "", options);
    }

    private Pair<String, Boolean> playBack(String callerChannel, String soundFile, final ModuleBusinessObject mbo) {
        return mbo.playBackgroundAndGetDtmf(callerChannel, soundFile, 5, 4);
    }

    /**
     * All lookups use the fixed "default" voicemail context, here and in the password check in
     * executeImpl.
     */
    private boolean mailboxExists(String mailbox, final VoiceboxHandler vbh) {
        return vbh.existsVoicemailUser("default", mailbox);
    }
}
