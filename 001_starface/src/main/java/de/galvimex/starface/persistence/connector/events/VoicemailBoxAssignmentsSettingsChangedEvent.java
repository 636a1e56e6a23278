package de.galvimex.starface.persistence.connector.events;

import de.starface.core.component.events.Event;
import de.starface.events.AccountRelatedEvent;

/**
 * This event is fired for accounts, if the settings of the assigned voicemail
 * boxes were changed, but not the assigned voicemail boxes itself.<br>
 * This can occur, if<br>
 * <ul>
 * <li>a group was added</li>
 * <li>a group was removed</li>
 * <li>an assigned voicemail email box was changed</li>
 * <li>an assigned group's voicemail email box was changed</li>
 * </ul>
 *
 * @see VoicemailBoxAssignmentsChangedEvent, if the assigned voicemail boxes
 *      were changed
 */
public class VoicemailBoxAssignmentsSettingsChangedEvent extends AccountRelatedEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Base type for both voicemail box events. ForwardsChangedEventTrigger reacts to it unless a
	 * GroupAssignmentsChangedEvent is among its causes.
	 */
	public VoicemailBoxAssignmentsSettingsChangedEvent(final Event cause, final int accountId) {
		super(cause, accountId);
	}

	public VoicemailBoxAssignmentsSettingsChangedEvent(final int accountId) {
		// Creates the event with a null cause.
		this(null, accountId);
	}

	@Override
	public String toString() {
		return "VoicemailBoxAssignmentsSettingsChangedEvent [getAccountId()=" + getAccountId() + "]";
	}

}
