// Stand-in for the PBX core: publishes the event that the primary phone of an account changed.
package callhandling;

import de.starface.core.component.PersistenceClasses;
import de.starface.core.component.StarfaceDependencyInjection;
import de.starface.core.component.events.Event;

public class PrimaryPhoneChangedEventTrigger extends StarfaceDependencyInjection {

    public void sendEvent(int accountId, String telephoneName) {
        eventService.publish(PersistenceClasses.create("events.PrimaryPhoneChangedEvent", new Class<?>[] { Event.class, int.class, String.class },
                null, accountId, telephoneName), log);
    }
}
