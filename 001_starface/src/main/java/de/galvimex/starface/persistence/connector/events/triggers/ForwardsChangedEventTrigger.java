package de.galvimex.starface.persistence.connector.events.triggers;

import de.starface.core.component.StarfaceDependencyInjection;
import de.starface.core.component.annotation.ComponentField;
import de.starface.events.AccountRelatedEvent;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;
import de.galvimex.starface.persistence.connector.GroupHandler;
import de.galvimex.starface.persistence.connector.events.ForwardsChangedEvent;
import de.galvimex.starface.persistence.connector.events.ForwardsSettingsChangedEvent;
import de.galvimex.starface.persistence.connector.events.GroupAssignmentsChangedEvent;
import de.galvimex.starface.persistence.connector.events.NumberAssignmentsChangedEvent;
import de.galvimex.starface.persistence.connector.events.VoicemailBoxAssignmentsSettingsChangedEvent;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.bushe.swing.event.annotation.EventSubscriber;

/**
 * This class is used to create the the events for forwards.
 *
 */
public class ForwardsChangedEventTrigger extends StarfaceDependencyInjection {

	@ComponentField
	CATConnectorPGSQL catConnector;

	@ComponentField
	public GroupHandler groupHandler;

	/**
	 * {@link EventSubscriber}
	 *
	 * Sends a {@link ForwardsChangedEvent} for the account of the given event.
	 *
	 * @param event
	 */
	@EventSubscriber
	public void onNumberAssignmentsChangedEvent(final NumberAssignmentsChangedEvent event) {
		// false yields a ForwardsChangedEvent. That branch reads the requester from the cause, so
		// the incoming event must be passed, not null.
		final ForwardsSettingsChangedEvent fscEvent = createEvent(event, event.getAccountId(), false);
		sendForwardsSettingsChangedEvent(fscEvent);
	}

	/**
	 * {@link EventSubscriber}
	 *
	 * Sends a {@link ForwardsChangedEvent} for the account of the given event,
	 * unless it was caused by a {@link GroupAssignmentsChangedEvent}.
	 *
	 * @param event
	 */
	@EventSubscriber
	public void onVoicemailBoxAssignmentsSettingsChangedEvent(final VoicemailBoxAssignmentsSettingsChangedEvent event) {
		// Nothing is published when the change was caused by a group assignment change.
		if (!event.hasCauseOfType(GroupAssignmentsChangedEvent.class)) {
			final ForwardsSettingsChangedEvent fscEvents = createEvent(event, event.getAccountId(), false);
			sendForwardsSettingsChangedEvent(fscEvents);
		}
	}

	/**
	 * Creates the forward event for the usage of telephonenumberid by users and
	 * groups.
	 *
	 * @param telephonenumberid
	 *          to be used
	 * @return {@link ForwardsSettingsChangedEvent}s
	 *         <p>
	 * @throws SQLException
	 */
	public Set<ForwardsSettingsChangedEvent> createForwardsSettingsChangedEvents(final int telephonenumberid,
			final Connection con) throws SQLException {
		// Only builds the events and publishes nothing. The caller fires them later through
		// sendForwardsSettingsChangedEvents and decides when.
		return createEventsForUsersAndGroup(telephonenumberid, true, con);
	}

	/**
	 * Creates the events for users and groups using the given telephone number.
	 *
	 * @param telephonenumberid
	 *          to be referenced in the events
	 * @param settingsChanged
	 *          <code>true</code>, if the should be {@link ForwardsSettingsChangedEvent},
	 *          otherwise {@link ForwardsChangedEvent}
	 * @return the events
	 * @throws SQLException
	 */
	private Set<ForwardsSettingsChangedEvent> createEventsForUsersAndGroup(final int telephonenumberid,
			final boolean settingsChanged, final Connection con) throws SQLException {
		// Each account using the number gets one event. An empty result yields an empty set.
		final Collection<Integer> transitiveAccounts = this.catConnector.getAccounts4UsedTelephoneNumber(telephonenumberid, con);
		final Set<ForwardsSettingsChangedEvent> result = new HashSet<ForwardsSettingsChangedEvent>();
		for (final int transitiveAccount : transitiveAccounts) {
			// No cause is attached. That only works because the sole caller passes settingsChanged
			// as true, and the ForwardsChangedEvent branch dereferences the cause.
			result.add(createEvent(null, transitiveAccount, settingsChanged));

		}

		return result;
	}

	/**
	 * Creates a forwarding event for given cause.
	 *
	 * @param cause
	 *          for the event
	 * @param accountId
	 *          to be referenced in the event
	 * @param settingsChanged
	 *          <code>true</code>, if the should be {@link ForwardsSettingsChangedEvent},
	 *          otherwise {@link ForwardsChangedEvent}
	 * @return the event
	 */
	private ForwardsSettingsChangedEvent createEvent(final AccountRelatedEvent cause, final int accountId, final boolean settingsChanged) {
		// Settings events carry neither a requester nor a check on the cause.
		if (settingsChanged) {
			return new ForwardsSettingsChangedEvent(cause, accountId);
		} else {
			// Precondition: cause must not be null here. When the requester differs from the
			// affected account, the requester id is recorded explicitly in the event.
			if (cause.getRequesterAccountId() != accountId) {
				return new ForwardsChangedEvent(cause, accountId, cause.getRequesterAccountId());
			} else {
				// Requester and affected account are the same, so no separate requester id is
				// passed.
				return new ForwardsChangedEvent(cause, accountId);
			}
		}
	}

	/**
	 * Fires the given event collection.
	 *
	 * @param events
	 *          to be fired
	 */
	public void sendForwardsSettingsChangedEvents(final Collection<ForwardsSettingsChangedEvent> events) {
		// Events are published one by one in the iteration order of the collection. For a HashSet
		// that order is unspecified.
		for (final ForwardsSettingsChangedEvent event : events) {
			sendForwardsSettingsChangedEvent(event);
		}
	}

	/**
	 * Fires the given event.
	 *
	 * @param event
	 *          to be fired
	 */
	private void sendForwardsSettingsChangedEvent(final ForwardsSettingsChangedEvent event) {
		this.eventService.publish(event, this.log);
	}

}
