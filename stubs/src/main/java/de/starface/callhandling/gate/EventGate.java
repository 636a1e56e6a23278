// Stand-in for the PBX core: hands actions to the call handling; here they are published as events.
package de.starface.callhandling.gate;

import org.apache.logging.log4j.Logger;

import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.events.StarfaceEventService;

public class EventGate {

    @ComponentField
    private StarfaceEventService eventService;

    /**
     * Delivers the action synchronously to its subscribers; a failure is logged with the message.
     */
    public void executeAction(Object action, Logger log, String errorMessage) {
        try {
            eventService.publish(action, log);
        } catch (RuntimeException e) {
            log.error(errorMessage, e);
        }
    }
}
