// Stand-in for the PBX core: tells the call handling, by events, that phones or queues changed in the database.
package callhandling.dataaccesslayer;

import callhandling.dataaccesslayer.events.PhoneAddedEvent;
import de.starface.core.component.StarfaceDependencyInjection;
import de.starface.events.AccountRelatedEvent;

public class CallHandlingDataAccessLayer extends StarfaceDependencyInjection {

    public void sendPhoneAddedEvent() {
        eventService.publish(new PhoneAddedEvent(), log);
    }

    public void sendPhoneDataChangedEvent(int accountId) {
        eventService.publish(new AccountPhoneDataChangedEvent(accountId), log);
    }

    public void sendQueueChangedEvent(int groupAccountId) {
        eventService.publish(new QueueChangedEvent(groupAccountId), log);
    }

    public void sendQueueRemovedEvent(int groupAccountId) {
        eventService.publish(new QueueRemovedEvent(groupAccountId), log);
    }

    /**
     * The data of the phones of the account changed.
     */
    public static class AccountPhoneDataChangedEvent extends AccountRelatedEvent {

        private static final long serialVersionUID = 1L;

        public AccountPhoneDataChangedEvent(int accountId) {
            super(accountId);
        }
    }

    /**
     * The group account became a queue, or its queue settings changed.
     */
    public static class QueueChangedEvent extends AccountRelatedEvent {

        private static final long serialVersionUID = 1L;

        public QueueChangedEvent(int groupAccountId) {
            super(groupAccountId);
        }
    }

    /**
     * The group account is no longer a queue.
     */
    public static class QueueRemovedEvent extends AccountRelatedEvent {

        private static final long serialVersionUID = 1L;

        public QueueRemovedEvent(int groupAccountId) {
            super(groupAccountId);
        }
    }
}
