// Stand-in for the PBX core: publishes the event that the phone numbers assigned to an account changed.
package callhandling.dataaccesslayer.events;

import de.starface.core.component.PersistenceClasses;
import de.starface.core.component.StarfaceDependencyInjection;

public class NumberAssignmentsChangedEventTrigger extends StarfaceDependencyInjection {

    public void sendNumberAssignmentsChangedEvents(int accountId) {
        eventService.publish(PersistenceClasses.create("events.NumberAssignmentsChangedEvent", new Class<?>[] { int.class }, accountId), log);
    }
}
