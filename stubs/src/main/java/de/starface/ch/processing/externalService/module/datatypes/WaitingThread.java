// Stand-in for the PBX core: the AGI thread that waits while a module handles its call.
package de.starface.ch.processing.externalService.module.datatypes;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records the channels that the module hangs up and whether the module may act on the call.
 */
public class WaitingThread {

    private final Set<String> hangupChannels = ConcurrentHashMap.newKeySet();

    private volatile boolean accessToCall = true;

    public void addHangupsOnChannel(String channelName) {
        hangupChannels.add(channelName);
    }

    public void setAccessToCall(boolean accessToCall) {
        this.accessToCall = accessToCall;
    }
}
