// Stand-in for the PBX core: the base of plain objects whose @ComponentField fields the component provider fills.
package de.starface.core.component;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.starface.core.component.events.StarfaceEventService;

/**
 * Fills its own annotated fields when constructed. When the provider creates the object, the
 * provider injects it after registering it, which resolves cycles.
 */
public abstract class StarfaceDependencyInjection {

    protected Logger log = LogManager.getLogger(getClass());

    protected StarfaceEventService eventService = StarfaceComponentProvider.getInstance().fetch(StarfaceEventService.class);

    protected StarfaceDependencyInjection() {
        StarfaceComponentProvider provider = StarfaceComponentProvider.getInstance();
        if (!provider.isCreating(getClass())) {
            provider.inject(this, null);
        }
    }
}
