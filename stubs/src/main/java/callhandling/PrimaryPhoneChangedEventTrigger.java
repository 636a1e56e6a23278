// Stand-in for the PBX core: publishes the event that the primary phone of an account changed.
package callhandling;

import de.starface.core.component.StarfaceDependencyInjection;
import de.starface.events.AccountRelatedEvent;

import lombok.Getter;

public class PrimaryPhoneChangedEventTrigger extends StarfaceDependencyInjection {

    public void sendEvent(int accountId, String telephoneName) {
        eventService.publish(new PrimaryPhoneChangedEvent(accountId, telephoneName), log);
    }

    @Getter
    public static class PrimaryPhoneChangedEvent extends AccountRelatedEvent {

        private static final long serialVersionUID = 1L;

        private final String telephoneName;

        public PrimaryPhoneChangedEvent(int accountId, String telephoneName) {
            super(accountId);
            this.telephoneName = telephoneName;
        }
    }
}
