// Stand-in for the PBX core: the AGI thread that waits while a module handles its call.
package de.starface.ch.processing.externalService.module.datatypes;

/**
 * Is told the channels that the module hangs up and whether the module may act on the call; no
 * AGI thread waits here, so nothing is kept.
 */
public class WaitingThread {

    public void addHangupsOnChannel(String channelName) {
    }

    public void setAccessToCall(boolean accessToCall) {
    }

    /**
     * Stops the call handling's own routing of the call once the module returns.
     */
    public void setCancelRoutingOfThread(boolean cancelRoutingOfThread) {
    }

    /**
     * Makes the call handling route the call by its changed dialed extension.
     */
    public void setDialedExtensionChanged(boolean dialedExtensionChanged) {
    }
}
