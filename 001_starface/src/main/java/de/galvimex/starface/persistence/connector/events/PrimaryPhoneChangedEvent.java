package de.galvimex.starface.persistence.connector.events;

import de.starface.core.component.events.Event;
import de.starface.events.AccountRelatedEvent;

/**
 * This event is fired for accounts, if one of the assigned user's telephone
 * number is set as primary number.
 *
 */
public class PrimaryPhoneChangedEvent extends AccountRelatedEvent {

  private static final long serialVersionUID = 8257815570610121385L;
  /**
   * Name of the telephone now set as primary. It is stored as passed, so a null argument stays
   * null.
   */
  private final String telephoneName;

  public PrimaryPhoneChangedEvent(final Event cause, final int accountId, final String telephoneName) {
    super(cause, accountId);
    this.telephoneName = telephoneName;
  }

  public String getTelephoneName() {
    return telephoneName;
  }

  @Override
  public String toString() {
    // The embedded newlines put each field on its own line in log output.
    return "PrimaryPhoneChangedEvent [\naccountId=" + accountId + ", \ntelephoneName=" + telephoneName + "\n]";
  }

}
