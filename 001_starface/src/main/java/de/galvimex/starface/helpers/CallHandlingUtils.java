package de.galvimex.starface.helpers;

import de.starface.core.component.events.StarfaceEventService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tells the call handling that configuration in the database has changed, by publishing a
 * {@link CallHandlingUpdateEvent} for it to reload the affected part.
 */
public final class CallHandlingUtils {

	private static final Logger log = LogManager.getLogger(CallHandlingUtils.class);

	private CallHandlingUtils() {
	}

	/**
	 * What the call handling has to reload; the id, where there is one, names the changed object.
	 */
	public enum UpdateType {
		PHONE_NUMBER, ALL_NUMBERS, USER_TO_NUMBER_FUNCTION, GROUP_SETTINGS, FEDERATION_ACCOUNT, LINES,
		GLOBAL_LINE_CONFIGURATIONS
	}

	/**
	 * @param id the telephone number, account or group id; null for the types without one
	 */
	public record CallHandlingUpdateEvent(UpdateType type, Integer id) {
	}

	public static void updatePhoneNumber(StarfaceEventService eventService, int telephoneNumberId) {
		publish(eventService, UpdateType.PHONE_NUMBER, telephoneNumberId);
	}

	public static void updateAllNumbers(StarfaceEventService eventService) {
		publish(eventService, UpdateType.ALL_NUMBERS, null);
	}

	public static void updateUserToNumberFunction(StarfaceEventService eventService, int accountId) {
		publish(eventService, UpdateType.USER_TO_NUMBER_FUNCTION, accountId);
	}

	public static void updateGroupSettings(StarfaceEventService eventService, int groupAccountId) {
		publish(eventService, UpdateType.GROUP_SETTINGS, groupAccountId);
	}

	public static void updateFederationAccount(StarfaceEventService eventService, int accountId) {
		publish(eventService, UpdateType.FEDERATION_ACCOUNT, accountId);
	}

	public static void updateLines(StarfaceEventService eventService) {
		publish(eventService, UpdateType.LINES, null);
	}

	public static void reloadGlobalLineConfigurations(StarfaceEventService eventService) {
		publish(eventService, UpdateType.GLOBAL_LINE_CONFIGURATIONS, null);
	}

	private static void publish(StarfaceEventService eventService, UpdateType type, Integer id) {
		eventService.publish(new CallHandlingUpdateEvent(type, id), log);
	}
}
