// Stand-in for the PBX core: publishes, per group account, the event that the settings of its member users changed.
package callhandling.dataaccesslayer.events;

import java.util.Set;

import de.starface.core.component.StarfaceDependencyInjection;
import de.starface.events.AccountRelatedEvent;

public class UserAssignmentsChangedEventTrigger extends StarfaceDependencyInjection {

    public void sendUserAssignmentsSettingsChangedEvents(Set<Integer> groupAccountIds) {
        for (int groupAccountId : groupAccountIds) {
            eventService.publish(new UserAssignmentsSettingsChangedEvent(groupAccountId), log);
        }
    }

    public static class UserAssignmentsSettingsChangedEvent extends AccountRelatedEvent {

        private static final long serialVersionUID = 1L;

        public UserAssignmentsSettingsChangedEvent(int groupAccountId) {
            super(groupAccountId);
        }
    }
}
