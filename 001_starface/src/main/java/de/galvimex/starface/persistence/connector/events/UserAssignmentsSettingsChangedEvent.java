package de.galvimex.starface.persistence.connector.events;

import de.starface.core.component.events.Event;
import de.starface.events.AccountRelatedEvent;

/**
 * This event is fired for accounts, if the settings of the assigned users where
 * changed, but not the assigned users itself.<br>
 * This can occur, if<br>
 * <ul>
 * <li>a user was added</li>
 * <li>a user was removed</li>
 * <li>the assigned number of a user was changed</li>
 * <li>a user's account was deactivated or activated</li>
 * </ul>
 *
 */
public class UserAssignmentsSettingsChangedEvent extends AccountRelatedEvent {

  private static final long serialVersionUID = 1L;

  /**
   * userAccountId becomes the account id of the event. cause links it to the event that triggered
   * it.
   */
  public UserAssignmentsSettingsChangedEvent(final Event cause, final int userAccountId) {
    super(cause, userAccountId);
  }

  public UserAssignmentsSettingsChangedEvent(final int userAccountId) {
    // Convenience form for changes with no triggering event. The cause is null.
    this(null, userAccountId);
  }

  @Override
  public String toString() {
    // The subclass overrides this, so log output names the concrete type.
    return "UserAssignmentsSettingsChangedEvent [getAccountId()=" + getAccountId() + "]";
  }

}
