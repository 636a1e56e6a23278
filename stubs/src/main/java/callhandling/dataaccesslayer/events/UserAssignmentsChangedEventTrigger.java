// Stand-in for the PBX core: publishes, per group account, the events that its member users or their settings changed.
package callhandling.dataaccesslayer.events;

import java.util.Set;

import de.starface.core.component.PersistenceClasses;
import de.starface.core.component.StarfaceDependencyInjection;

public class UserAssignmentsChangedEventTrigger extends StarfaceDependencyInjection {

    public void sendUserAssignmentsChangedEvents(Set<Integer> groupAccountIds) {
        for (int groupAccountId : groupAccountIds) {
            eventService.publish(PersistenceClasses.create("events.UserAssignmentsChangedEvent", new Class<?>[] { int.class }, groupAccountId), log);
        }
    }

    public void sendUserAssignmentsSettingsChangedEvents(Set<Integer> groupAccountIds) {
        for (int groupAccountId : groupAccountIds) {
            eventService.publish(PersistenceClasses.create("events.UserAssignmentsSettingsChangedEvent", new Class<?>[] { int.class }, groupAccountId), log);
        }
    }
}
