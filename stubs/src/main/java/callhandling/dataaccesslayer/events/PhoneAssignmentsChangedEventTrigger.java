// Stand-in for the PBX core: publishes the events about the phones, FMC phones and numbers assigned to an account.
package callhandling.dataaccesslayer.events;

import de.starface.core.component.PersistenceClasses;
import de.starface.core.component.StarfaceDependencyInjection;
import de.starface.events.AccountRelatedEvent;

import lombok.Getter;

public class PhoneAssignmentsChangedEventTrigger extends StarfaceDependencyInjection {

    public void sendPhoneAssignmentsChangedEvent(int accountId) {
        eventService.publish(new PhoneAssignmentsChangedEvent(accountId), log);
    }

    public void sendPhoneNumberAssignmentsSettingsChangedEvent(int accountId) {
        eventService.publish(PersistenceClasses.create("events.PhoneNumberAssignmentsSettingsChangedEvent", new Class<?>[] { int.class }, accountId), log);
    }

    public void sendFMCPhoneUpdatedEvent(int accountId, int telephoneId) {
        eventService.publish(new FMCPhoneUpdatedEvent(accountId, telephoneId), log);
    }

    public void sendFMCPhoneRemovedEvent(int accountId, String fmcName) {
        eventService.publish(new FMCPhoneRemovedEvent(accountId, fmcName), log);
    }

    @Getter
    public static class FMCPhoneUpdatedEvent extends AccountRelatedEvent {

        private static final long serialVersionUID = 1L;

        private final int telephoneId;

        public FMCPhoneUpdatedEvent(int accountId, int telephoneId) {
            super(accountId);
            this.telephoneId = telephoneId;
        }
    }

    @Getter
    public static class FMCPhoneRemovedEvent extends AccountRelatedEvent {

        private static final long serialVersionUID = 1L;

        private final String fmcName;

        public FMCPhoneRemovedEvent(int accountId, String fmcName) {
            super(accountId);
            this.fmcName = fmcName;
        }
    }
}
