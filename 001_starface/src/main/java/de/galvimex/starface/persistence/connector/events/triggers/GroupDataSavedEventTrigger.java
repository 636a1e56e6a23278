/*
 * Publishes notifications after a group account's data has been saved. Each call sends two events
 * for the same group id: first a group-data-saved event, then a request to reload that one group's
 * memberships. Both go through the event service and logger inherited from the
 * dependency-injection base class.
 */
package de.galvimex.starface.persistence.connector.events.triggers;

import de.starface.bo.callhandling.updater.events.ReloadGroupMemberShipsOfOneGroupEvent;
import de.starface.core.component.StarfaceDependencyInjection;
import de.starface.core.component.annotation.LifeCycleManagedByMasterComponent;
import de.starface.core.component.annotation.MasterComponentField;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;
import de.galvimex.starface.persistence.connector.events.GroupDataSavedEvent;

/**
 * This class is used to create the events for group data settings changed.
 *
 */
@LifeCycleManagedByMasterComponent
public class GroupDataSavedEventTrigger extends StarfaceDependencyInjection {

  @MasterComponentField
  CATConnectorPGSQL catConnectorPgsql;

  /**
   * The id is not checked: zero or negative ids are published as given. The saved event is always
   * published before the membership reload event for the same group.
   */
  public void sendGroupDataChangedEvent(final int groupAccountId) {
    this.eventService.publish(new GroupDataSavedEvent(groupAccountId), this.log);
    this.eventService.publish(new ReloadGroupMemberShipsOfOneGroupEvent(groupAccountId), this.log);
  }
}
