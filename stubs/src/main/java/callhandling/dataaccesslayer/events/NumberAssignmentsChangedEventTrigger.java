// Stand-in for the PBX core: publishes the event that the phone numbers assigned to an account changed.
package callhandling.dataaccesslayer.events;

import de.starface.core.component.StarfaceDependencyInjection;
import de.starface.events.AccountRelatedEvent;

public class NumberAssignmentsChangedEventTrigger extends StarfaceDependencyInjection {

    public void sendNumberAssignmentsChangedEvents(int accountId) {
        eventService.publish(new NumberAssignmentsChangedEvent(accountId), log);
    }

    public static class NumberAssignmentsChangedEvent extends AccountRelatedEvent {

        private static final long serialVersionUID = 1L;

        public NumberAssignmentsChangedEvent(int accountId) {
            super(accountId);
        }
    }
}
