// Stand-in for the PBX core: a call of the in-memory call model, with its caller leg and its called legs.
package de.starface.ch.processing.bo.api.pojo.data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

public class PojoCall {

    private final String callId;
    private final PojoCallLeg caller;
    private final List<PojoCallLeg> called;

    public PojoCall(String callId, PojoCallLeg caller, List<PojoCallLeg> called) {
        this.callId = callId;
        this.caller = caller;
        this.called = new CopyOnWriteArrayList<>(called);
    }

    public String getCallId() {
        return callId;
    }

    public PojoCallLeg getCaller() {
        return caller;
    }

    public List<PojoCallLeg> getCalled() {
        return called;
    }

    /**
     * @return the caller leg or the called leg on the channel, or null
     */
    public PojoCallLeg getCallLeg(String channelName) {
        return Stream.concat(Stream.of(caller), called.stream())
                .filter(leg -> leg.getChannelName().equals(channelName))
                .findFirst()
                .orElse(null);
    }
}
