// Stand-in for the PBX core: sets up and clears the routing context of the current thread for module code.
package de.starface.bo.callhandling.events;

import de.starface.callhandling.Callhandling;
import de.starface.ch.routing.tracking.CallRoutingContextStore;
import de.starface.core.component.annotation.ComponentField;

public class ModuleBusinessObjectEvents {

    @ComponentField
    private Callhandling callhandling;

    @ComponentField
    private CallRoutingContextStore callRoutingContextStore;

    public void createRoutingContext() {
        Callhandling.ConfigurationModelApi model = callhandling.getConfigurationModelApi();
        callRoutingContextStore.setupContext(model.getGlobalRoutingConfiguration(), model.getGlobalLineConfiguration());
    }

    public void clearRoutingContext() {
        callRoutingContextStore.clearContext();
    }
}
