package de.galvimex.starface.persistence.connector.events.triggers;

import de.starface.core.component.StarfaceDependencyInjection;
import de.starface.core.component.annotation.LifeCycleManagedByMasterComponent;
import de.starface.core.component.annotation.MasterComponentField;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;
import de.galvimex.starface.persistence.connector.events.DisplayNumberChangedEvent;
import de.galvimex.starface.persistence.connector.events.NumberAssignmentsChangedEvent;

import org.bushe.swing.event.annotation.EventSubscriber;

/**
* This class is used to create the the events for display numbers.
*
*/
@LifeCycleManagedByMasterComponent
public class DisplayNumberChangedEventTrigger extends StarfaceDependencyInjection {

  @MasterComponentField
  CATConnectorPGSQL catConnector;

  /**
   * {@link EventSubscriber}
   *
   * The event is only sent, if the account has no explicit display number set,
   * i.e. the default display number is used.
   *
   * @param event
   */
  @EventSubscriber
  public void onNumberAssignmentsChangedEvent(final NumberAssignmentsChangedEvent event) {
    // A value of zero or below means the account has no explicit display number set.
    int displayNumber = this.catConnector.getDisplayNumberIdForAccountId(event.getAccountId());
    // Only then does the default display number apply, so an account with an explicit display
    // number gets no event.
    if (displayNumber <= 0) {
      // The incoming event is kept as cause so subscribers can trace where the change came from.
      this.sendDisplayNumberChangedEvent(new DisplayNumberChangedEvent(event.getAccountId(), event));
    }
  }

  /**
   * Triggers the event for given accountId.
   *
   * @param accountId
   *          account to be referenced in the event
   */
  public void sendDisplayNumberChangedEvent(final int accountId) {
    // Non-positive ids are ignored, and no event is published for them.
    if (accountId > 0) {
      this.sendDisplayNumberChangedEvent(new DisplayNumberChangedEvent(accountId));
    }
  }

  /**
   * Triggers the given event.
   *
   * @param event
   *          to be fired
   */
  private void sendDisplayNumberChangedEvent(final DisplayNumberChangedEvent event) {
    this.eventService.publish(event, this.log);
  }

}
