// Stand-in for the PBX core: publishes, per user account, the events that its group memberships or their settings changed.
package callhandling.dataaccesslayer.events;

import java.util.Set;

import de.starface.core.component.PersistenceClasses;
import de.starface.core.component.StarfaceDependencyInjection;

public class GroupAssignmentsChangedEventTrigger extends StarfaceDependencyInjection {

    public void sendGroupAssignmentsChangedEvents(Set<Integer> userAccountIds) {
        for (int userAccountId : userAccountIds) {
            eventService.publish(PersistenceClasses.create("events.GroupAssignmentsChangedEvent", new Class<?>[] { int.class }, userAccountId), log);
        }
    }

    public void sendGroupAssignmentsSettingsChangedEvents(Set<Integer> userAccountIds) {
        for (int userAccountId : userAccountIds) {
            eventService.publish(PersistenceClasses.create("events.GroupAssignmentsSettingsChangedEvent", new Class<?>[] { int.class }, userAccountId), log);
        }
    }
}
