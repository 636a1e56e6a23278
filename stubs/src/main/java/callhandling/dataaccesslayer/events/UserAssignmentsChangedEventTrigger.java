// Stand-in for the PBX core: publishes, per group account, the event that the settings of its member users changed.
package callhandling.dataaccesslayer.events;

import java.util.Set;

import de.starface.core.component.PersistenceClasses;
import de.starface.core.component.StarfaceDependencyInjection;

public class UserAssignmentsChangedEventTrigger extends StarfaceDependencyInjection {

    public void sendUserAssignmentsSettingsChangedEvents(Set<Integer> groupAccountIds) {
        for (int groupAccountId : groupAccountIds) {
            eventService.publish(PersistenceClasses.create("events.UserAssignmentsSettingsChangedEvent", new Class<?>[] { int.class }, groupAccountId), log);
        }
    }
}
