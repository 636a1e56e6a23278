// Stand-in for the PBX core: a call of the in-memory call model, with its caller leg and its called legs.
package de.starface.ch.processing.bo.api.pojo.data;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import de.starface.callhandling.model.callerid.CallerIdContainer;
import lombok.Getter;
import lombok.Setter;

/**
 * dialedAccountId is the account that the caller dialed, or 0 when an external number was dialed.
 */
public class PojoCall {

    private final UUID callId;
    private final PojoCallLeg caller;
    private final List<PojoCallLeg> called;

    @Getter
    @Setter
    private Integer dialedAccountId;

    @Setter
    private boolean callerIdSetByModule;

    public PojoCall(UUID callId, PojoCallLeg caller, List<PojoCallLeg> called) {
        this.callId = callId;
        this.caller = caller;
        this.called = new CopyOnWriteArrayList<>(called);
    }

    /**
     * The call's type in the call handling (e.g. ProceedingCall); nothing here reads it, so it is
     * not kept.
     */
    public void setCallType(Class<?> callType) {
    }

    public UUID getCallId() {
        return callId;
    }

    public PojoCallLeg getCaller() {
        return caller;
    }

    public List<PojoCallLeg> getCalled() {
        return called;
    }

    /**
     * @return the caller leg, then the called legs
     */
    public List<PojoCallLeg> getAllCallLegs() {
        return Stream.concat(Stream.of(caller), called.stream()).toList();
    }

    /**
     * @return the caller leg or the called leg on the channel, or null
     */
    public PojoCallLeg getCallLeg(String channelName) {
        return getAllCallLegs().stream()
                .filter(leg -> leg.getChannelName().equals(channelName))
                .findFirst()
                .orElse(null);
    }

    public CallerIdContainer getCallerParticipantCallerId() {
        return caller.getCallerIdContainer();
    }

    /**
     * @return the caller's account, or -1 for an external caller
     */
    public int retrieveCallerAccountId() {
        Integer accountId = caller.getParticipantId();
        return accountId == null || accountId <= 0 ? -1 : accountId;
    }

    /**
     * @return whether a module set the caller ID of this call, asked for one of its legs
     */
    public boolean isCallerIdSetByModule(String channelName) {
        return callerIdSetByModule && getCallLeg(channelName) != null;
    }
}
