// Stand-in for the PBX core: the call actions offered to modules, on an in-memory call model keyed by channel name.
package de.starface.bo.callhandling.actions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import callhandling.dataservicelayer.postgresql.PbxDatabase;
import de.starface.callhandling.enums.HangupCause;
import de.starface.ch.processing.bo.api.pojo.data.PojoCall;
import de.starface.ch.processing.bo.api.pojo.data.PojoCallLeg;

/**
 * A channel is up while a call holds a leg on it. Hanging up the caller's channel ends the whole
 * call; hanging up a called channel drops that leg.
 */
public class ModuleBusinessObject {

    private static final Logger log = LogManager.getLogger(ModuleBusinessObject.class);

    /**
     * The language of a user is the person data entry with this data default id.
     */
    private static final int LANGUAGE_DATA_DEFAULT_ID = 13;

    private final Map<String, PojoCall> callsById = new ConcurrentHashMap<>();

    /**
     * Enters a call that the telephony core has set up.
     */
    public void addCall(PojoCall call) {
        callsById.put(call.getCallId(), call);
    }

    public boolean isChannelUp(String channelName) {
        return getPojoCallByChannelName(channelName) != null;
    }

    /**
     * @return the call with a leg on the channel, or null
     */
    public PojoCall getPojoCallByChannelName(String channelName) {
        return callsById.values().stream().filter(call -> call.getCallLeg(channelName) != null).findFirst().orElse(null);
    }

    /**
     * @return the value of the variable on the channel, or null
     */
    public String getChannelVariable(String channelName, String variableName) {
        PojoCall call = getPojoCallByChannelName(channelName);
        return call == null ? null : call.getCallLeg(channelName).getChannelVariable(variableName);
    }

    public void hangup(String channelName, HangupCause cause) {
        PojoCall call = getPojoCallByChannelName(channelName);
        if (call == null) {
            return;
        }
        log.debug("Hangup of channel {} with cause {}", channelName, cause);
        if (call.getCaller().getChannelName().equals(channelName)) {
            callsById.remove(call.getCallId());
        } else {
            call.getCalled().remove(call.getCallLeg(channelName));
        }
    }

    public void hangupCall(String callId) {
        callsById.remove(callId);
    }

    /**
     * Ends the call only if the user is one of its participants.
     */
    public void hangupCall(String callId, int userId) {
        PojoCall call = callsById.get(callId);
        if (call != null && Stream.concat(Stream.of(call.getCaller()), call.getCalled().stream())
                .anyMatch(leg -> Objects.equals(leg.getParticipantId(), userId))) {
            callsById.remove(callId);
        }
    }

    /**
     * @return the language set for the user, or null if none is set
     */
    public String getLanguageOfUserByAccountId(int accountId) {
        String sql = "SELECT pd.value FROM person p JOIN persondata pd ON pd.personid = p.id AND pd.datadefaultid = ? WHERE p.accountid = ?";
        try (Connection con = PbxDatabase.getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, LANGUAGE_DATA_DEFAULT_ID);
            stmt.setInt(2, accountId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            log.error("Reading the language of account " + accountId + " failed", e);
            return null;
        }
    }
}
