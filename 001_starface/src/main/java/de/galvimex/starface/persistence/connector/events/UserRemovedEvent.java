/*
 * Extends the account-removal event with the ids of group accounts tied to the removed user, so
 * listeners can handle those groups as well as the user's own account.
 */
package de.galvimex.starface.persistence.connector.events;

import java.util.Collection;

/**
 * Special event to hold additional account ids.
 *
 */
public class UserRemovedEvent extends AccountRemovedEvent {

  private static final long serialVersionUID = 1L;

  private final Collection<Integer> groupAccountIds;

  public UserRemovedEvent(final int userAccountId, final Collection<Integer> groupAccountIds) {
    super(userAccountId);
    // The collection reference is kept as passed, so a null argument makes getGroupAccountIds
    // return null.
    this.groupAccountIds = groupAccountIds;
  }

  public Collection<Integer> getGroupAccountIds() {
    return groupAccountIds;
  }

  @Override
  public String toString() {
    return "UserRemovedEvent [groupAccountIds=" + groupAccountIds + ", getAccountId()=" + getAccountId() + "]";
  }

}
