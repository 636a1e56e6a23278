// Stand-in for the PBX core: takes the routing and line configuration for the routing code running on the current thread (not kept here).
package de.starface.ch.routing.tracking;

import de.starface.callhandling.model.config.GlobalLineConfiguration;
import de.starface.ch.processing.model.data.config.GlobalRoutingConfiguration;

/**
 * Nothing here reads the context, so it is not kept.
 */
public class CallRoutingContextStore {

    public void setupContext(GlobalRoutingConfiguration routingConfiguration, GlobalLineConfiguration lineConfiguration) {
    }

    public void clearContext() {
    }
}
