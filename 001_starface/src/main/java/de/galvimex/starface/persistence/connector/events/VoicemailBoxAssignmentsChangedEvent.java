package de.galvimex.starface.persistence.connector.events;

import de.starface.core.component.events.Event;

/**
 * This event is fired for accounts, if the assigned voicemail boxes were changed.<br>
 * This can occur, if<br>
 * <ul>
 * <li>a group was added</li>
 * <li>a group was removed</li>
 * <li>a voicemail box was added</li>
 * <li>a voicemail box was deleted</li>
 * </ul>
 *
 * @see VoicemailBoxAssignmentsSettingsChangedEvent, if only the settings of
 *      assigned voicemail boxes were changed, but not the assigned voicemail
 *      boxes itself
 */
public class VoicemailBoxAssignmentsChangedEvent extends VoicemailBoxAssignmentsSettingsChangedEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * As a subclass of the settings event, it matches the settings type too. This lets the
	 * triggers return both kinds from one method and one set.
	 */
	public VoicemailBoxAssignmentsChangedEvent(final Event cause, final int accountId) {
		super(cause, accountId);
	}

	public VoicemailBoxAssignmentsChangedEvent(final int accountId) {
		// The cause is null when the change is not derived from another event.
		this(null, accountId);
	}

	@Override
	public String toString() {
		return "VoicemailBoxAssignmentsChangedEvent [getAccountId()=" + getAccountId() + "]";
	}

}
