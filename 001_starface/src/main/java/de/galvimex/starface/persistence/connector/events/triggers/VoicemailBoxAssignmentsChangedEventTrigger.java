package de.galvimex.starface.persistence.connector.events.triggers;

import de.starface.core.component.StarfaceDependencyInjection;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.annotation.LifeCycleManagedByMasterComponent;
import de.starface.core.component.annotation.MasterComponentField;
import de.galvimex.starface.persistence.connector.GroupHandler;
import de.galvimex.starface.persistence.connector.VoiceboxHandler;
import de.galvimex.starface.persistence.connector.events.GroupAssignmentsChangedEvent;
import de.galvimex.starface.persistence.connector.events.VoicemailBoxAssignmentsChangedEvent;
import de.galvimex.starface.persistence.connector.events.VoicemailBoxAssignmentsSettingsChangedEvent;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.bushe.swing.event.annotation.EventSubscriber;

/**
 * This class is used to create the the events for voicemail boxes.
 *
 */
@LifeCycleManagedByMasterComponent
public class VoicemailBoxAssignmentsChangedEventTrigger extends StarfaceDependencyInjection {

  @MasterComponentField
  private VoiceboxHandler master;

  @ComponentField
  private GroupHandler groupHandler;

  /**
   * {@link EventSubscriber} When user changes their groups, additional voicebox
   * events have also to be sent.
   *
   * @param event
   */
  @EventSubscriber
  public void onGroupAssignmentsChangedEvent(final GroupAssignmentsChangedEvent event) {
    // Group membership changes alter the voicemail boxes reachable by the account. The incoming
    // event is kept as cause. If ForwardsChangedEventTrigger receives this event, that cause makes
    // it publish nothing.
    final VoicemailBoxAssignmentsChangedEvent vbacEvent =
        new VoicemailBoxAssignmentsChangedEvent(event, event.getAccountId());
    // Sent only for the account of the incoming event, not for its transitive accounts.
    sendVoicemailBoxAssignmentsSettingsChangedEvent(vbacEvent);
  }

  /**
   * Fires the event of type {@link VoicemailBoxAssignmentsChangedEvent} for each
   * transitive account associated with the given accountIds.
   *
   * @param accountIds
   *         to create transitive event for each account
   */
  public void sendVoicemailBoxAssignmentsChangedEventsForAccounts(final Collection<Integer> accountIds) {
    // false makes every event a VoicemailBoxAssignmentsChangedEvent.
    final Set<VoicemailBoxAssignmentsSettingsChangedEvent> events = createEventsForUsersAndGroups(accountIds, false);
    sendVoicemailBoxAssignmentsSettingsChangedEvents(events);
  }

  /**
   * Fires the event of type {@link VoicemailBoxAssignmentsSettingsChangedEvent}
   * for each transitive account associated with the given accountIds.
   *
   * @param accountIds
   *         to create transitive event for each account
   */
  public void sendVoicemailBoxAssignmentsSettingsChangedEventsForAccounts(final Collection<Integer> accountIds) {
    // true makes every event the settings-only type.
    final Set<VoicemailBoxAssignmentsSettingsChangedEvent> events = createEventsForUsersAndGroups(accountIds, true);
    sendVoicemailBoxAssignmentsSettingsChangedEvents(events);
  }

  /**
   * Creates the events for users and groups found in the given mixed accounts.
   *
   * @param mixedAccounts
   *         to build up all descendant events
   * @param settingsChanged
   *         <code>true</code>, if the should be
   *         {@link VoicemailBoxAssignmentsSettingsChangedEvent}, otherwise
   *         {@link VoicemailBoxAssignmentsChangedEvent}
   * @return the events
   */
  private Set<VoicemailBoxAssignmentsSettingsChangedEvent> createEventsForUsersAndGroups(final Collection<Integer> mixedAccounts,
                                                                                        final boolean settingsChanged) {
    // The given ids may mix users and groups. They are expanded to their transitive accounts
    // before any event is built, so an event goes to each account reached, not only to the ids
    // passed.
    final Collection<Integer> transitiveAccounts = this.groupHandler.getTransitiveAccounts(mixedAccounts);
    // Collected into a set of events without a cause. The publishing order follows the set's
    // iteration order, which is unspecified.
    return transitiveAccounts.stream()
                             .map(transitiveAccount -> createEvent(transitiveAccount, settingsChanged))
                             .collect(Collectors.toSet());
  }

  /**
   * Creates a voicemail boxes event for given account.
   *
   * @param accountId
   *         to be referenced in the event
   * @param settingsChanged
   *         <code>true</code>, if the should be
   *         {@link VoicemailBoxAssignmentsSettingsChangedEvent}, otherwise
   *         {@link VoicemailBoxAssignmentsChangedEvent}
   * @return the event
   */
  private VoicemailBoxAssignmentsSettingsChangedEvent createEvent(final int accountId, final boolean settingsChanged) {
    // The return type is the base class, so both kinds fit in the same set.
    if (settingsChanged) {
      return new VoicemailBoxAssignmentsSettingsChangedEvent(accountId);
    } else {
      return new VoicemailBoxAssignmentsChangedEvent(accountId);
    }
  }

  /**
   * Fires the given event collection.
   *
   * @param events
   *         to be fired
   */
  private void sendVoicemailBoxAssignmentsSettingsChangedEvents(final Collection<VoicemailBoxAssignmentsSettingsChangedEvent> events) {
    // An empty collection publishes nothing.
    for (final VoicemailBoxAssignmentsSettingsChangedEvent event : events) {
      sendVoicemailBoxAssignmentsSettingsChangedEvent(event);
    }
  }

  /**
   * Fires the given event.
   *
   * @param event
   *         to be fired
   */
  private void sendVoicemailBoxAssignmentsSettingsChangedEvent(final VoicemailBoxAssignmentsSettingsChangedEvent event) {
    this.eventService.publish(event, this.log);
  }
}
