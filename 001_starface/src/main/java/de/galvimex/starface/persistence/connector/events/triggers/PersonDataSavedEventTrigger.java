/*
 * Publishes one person-data-saved event for a user account whose data has been saved, using the
 * event service and logger inherited from the dependency-injection base class.
 */
package de.galvimex.starface.persistence.connector.events.triggers;

import de.starface.core.component.StarfaceDependencyInjection;
import de.starface.core.component.annotation.LifeCycleManagedByMasterComponent;
import de.starface.core.component.annotation.MasterComponentField;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;
import de.galvimex.starface.persistence.connector.events.PersonDataSavedEvent;

/**
 * This class is used to create the events for person data settings changed.
 *
 */
@LifeCycleManagedByMasterComponent
public class PersonDataSavedEventTrigger extends StarfaceDependencyInjection {

  @MasterComponentField
  CATConnectorPGSQL catConnectorPgsql;

  /**
   * The id is passed through unchecked, unlike sendDisplayNumberChangedEvent, which skips ids of
   * zero or below.
   */
  public void sendPersonDataChangedEvent(final int userAccountId) {
    this.eventService.publish(new PersonDataSavedEvent(userAccountId), this.log);
  }
}
