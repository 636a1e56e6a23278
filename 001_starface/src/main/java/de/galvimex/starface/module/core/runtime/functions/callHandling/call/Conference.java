/*
 * Puts the caller's channel into a conference room. The room comes from the input when that is not
 * blank. Otherwise the caller is prompted up to three times to key it in, and the conference is
 * joined only if a non-blank entry comes back. A hangup or a routing failure during the prompt
 * clears the caller channel name in the context. Exceptions from the join are logged at debug
 * level.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.ch.routing.agi.api.ConferenceConfig;
import de.starface.ch.routing.bo.api.CallRoutingException;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.AsteriskModules;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

@Function(modifiesCalls = true, description = "Directs the caller into a specific conference room. "
    + "Upon entering the conference room, the caller will be notified of how many "
    + "other members are in this room.")
@AsteriskModules(load = {"app_confbridge.so"})
public class Conference extends CallHandlingFunction {

    @InputVar(label = "Conference room", description = "Conference room to enter. "
        + "If no conference number is specified, the caller will be asked to enter a "
        + "conference number.")
    public String conferenceRoom;

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception {
        try {
            ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
            String callerChannel = context.getCallerChannelName();
            getConferenceRoom(context, mbo, callerChannel)
                .ifPresent(room -> conference(mbo, callerChannel, room));
        } catch (Exception e) {
            log.debug("Conference Module", e);
        }
    }

    // The config enables announcing the user count, announcing to a lone user, and music on hold
    // while the room is empty.
    private void conference(ModuleBusinessObject mbo, String callerChannel, String conferenceRoom) {
        ConferenceConfig config = new ConferenceConfig.Builder()
            .setAnnounceUserCount(true)
            .setAnnounceOnlyUser(true)
            .setMusicOnHoldWhenEmpty(true)
            .build();
        mbo.conference(callerChannel, conferenceRoom, config);
    }

    // The input wins when it is not blank, so prompting happens only for a blank or null room. A
    // blank keyed entry yields an empty result, and no conference is joined.
    private Optional<String> getConferenceRoom(IAGIRuntimeEnvironment context, ModuleBusinessObject mbo, String callerChannel) {
        if (StringUtils.isNotBlank(conferenceRoom)) {
            return Optional.of(conferenceRoom);
        }
        String dtmf = askForConferenceRoom(context, mbo, callerChannel);
        if (StringUtils.isNotBlank(dtmf)) {
            return Optional.of(dtmf);
        }
        return Optional.empty();
    }

    private String askForConferenceRoom(IAGIRuntimeEnvironment context, ModuleBusinessObject mbo, String callerChannel) {
        // "conf-getconfno" = Please enter the conference number followed by the pound key.
        String dtmf = "";
        try {
            // Each of the three rounds plays the prompt and collects digits. The first non-empty
            // entry ends the loop, and after three empty rounds the empty result is returned.
            for (int i = 0; i < 3; i++) {
                // Fetch the conference number from the user
                Pair<String, Boolean> dtmfChannelHangup = mbo.playBackgroundAndGetDtmf(
                    callerChannel, "conf-getconfno", 3, 10
                );
                dtmf = dtmfChannelHangup.getLeft();
                // Check hangup
                if (dtmfChannelHangup.getRight()) {
                    // On hangup the digits read so far are returned. The cleared channel name
                    // tells later functions that the caller is gone.
                    context.setCallerChannelName(null);
                    log.info("Channel " + callerChannel + " hanguped");
                    return dtmf;
                }
                if (StringUtils.isNotEmpty(dtmf)) {
                    return dtmf;
                }
            }
        } catch (CallRoutingException | IllegalArgumentException e) {
            // Either exception ends the prompting. Every earlier round read nothing, so the
            // returned value holds no digits.
            context.setCallerChannelName(null);
            log.info("Call has already been completed.");
        }

        return dtmf;
    }

}
