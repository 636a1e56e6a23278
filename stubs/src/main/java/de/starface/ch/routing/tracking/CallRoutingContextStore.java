// Stand-in for the PBX core: holds the routing and line configuration for the routing code running on the current thread.
package de.starface.ch.routing.tracking;

import de.starface.callhandling.model.config.GlobalLineConfiguration;
import de.starface.ch.processing.model.data.config.GlobalRoutingConfiguration;

public class CallRoutingContextStore {

    private record Context(GlobalRoutingConfiguration routingConfiguration, GlobalLineConfiguration lineConfiguration) {
    }

    private final ThreadLocal<Context> context = new ThreadLocal<>();

    public void setupContext(GlobalRoutingConfiguration routingConfiguration, GlobalLineConfiguration lineConfiguration) {
        context.set(new Context(routingConfiguration, lineConfiguration));
    }

    public void clearContext() {
        context.remove();
    }
}
