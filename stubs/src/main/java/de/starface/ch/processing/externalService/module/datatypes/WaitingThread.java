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

    private volatile boolean cancelRoutingOfThread;

    private volatile boolean dialedExtensionChanged;

    public void addHangupsOnChannel(String channelName) {
        hangupChannels.add(channelName);
    }

    public void setAccessToCall(boolean accessToCall) {
        this.accessToCall = accessToCall;
    }

    /**
     * Stops the call handling's own routing of the call once the module returns.
     */
    public void setCancelRoutingOfThread(boolean cancelRoutingOfThread) {
        this.cancelRoutingOfThread = cancelRoutingOfThread;
    }

    /**
     * Makes the call handling route the call by its changed dialed extension.
     */
    public void setDialedExtensionChanged(boolean dialedExtensionChanged) {
        this.dialedExtensionChanged = dialedExtensionChanged;
    }
}
