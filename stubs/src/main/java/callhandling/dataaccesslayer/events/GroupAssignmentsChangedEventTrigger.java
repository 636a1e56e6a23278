// Stand-in for the PBX core: publishes, per user account, the events that its group memberships or their settings changed.
package callhandling.dataaccesslayer.events;

import java.util.Set;

import de.starface.core.component.StarfaceDependencyInjection;
import de.starface.events.AccountRelatedEvent;

public class GroupAssignmentsChangedEventTrigger extends StarfaceDependencyInjection {

    public void sendGroupAssignmentsChangedEvents(Set<Integer> userAccountIds) {
        for (int userAccountId : userAccountIds) {
            eventService.publish(new GroupAssignmentsChangedEvent(userAccountId), log);
        }
    }

    public void sendGroupAssignmentsSettingsChangedEvents(Set<Integer> userAccountIds) {
        for (int userAccountId : userAccountIds) {
            eventService.publish(new GroupAssignmentsSettingsChangedEvent(userAccountId), log);
        }
    }

    /**
     * The settings of the groups the user account belongs to changed.
     */
    public static class GroupAssignmentsSettingsChangedEvent extends AccountRelatedEvent {

        private static final long serialVersionUID = 1L;

        public GroupAssignmentsSettingsChangedEvent(int userAccountId) {
            super(userAccountId);
        }
    }

    /**
     * The groups the user account belongs to changed.
     */
    public static class GroupAssignmentsChangedEvent extends GroupAssignmentsSettingsChangedEvent {

        private static final long serialVersionUID = 1L;

        public GroupAssignmentsChangedEvent(int userAccountId) {
            super(userAccountId);
        }
    }
}
