package de.galvimex.starface.persistence.connector.events;

import de.starface.core.component.events.Event;

/**
 * This event is fired for accounts, if the assigned users where changed.<br>
 * This can occur, if<br>
 * <ul>
 * <li>a user was added</li>
 * <li>a user was removed</li>
 * <li>a user was changed</li>
 * <li>the assigned number of a user was added</li>
 * <li>the assigned number of a user was removed</li>
 * </ul>
 *
 */
public class UserAssignmentsChangedEvent extends UserAssignmentsSettingsChangedEvent {

  private static final long serialVersionUID = 1L;

  /**
   * Being a subclass, this event is also an instance of UserAssignmentsSettingsChangedEvent, so
   * type checks for the settings event match it too.
   */
  public UserAssignmentsChangedEvent(final Event cause, final int userAccountId) {
    super(cause, userAccountId);
  }

  public UserAssignmentsChangedEvent(final int userAccountId) {
    // The cause is null when the change does not stem from another event.
    this(null, userAccountId);
  }

  @Override
  public String toString() {
    return "UserAssignmentsChangedEvent [getAccountId()=" + getAccountId() + "]";
  }

}
