package de.galvimex.starface.helpers;

import de.galvimex.starface.filters.i18nFilter;
import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;
import de.galvimex.starface.persistence.connector.SipAndPhonesHandler;
import de.galvimex.starface.persistence.databean.core.ExtendedUserData;
import de.galvimex.starface.util.Message;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.concurrent.ExecutorComponent;
import de.starface.core.component.utils.MailComponent;
import de.starface.core.component.utils.mailbranding.TemplateType;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;

/**
 * Phone PINs and the mails that tell users theirs.
 */
public final class PINHelper {

	private final StarfaceComponentProvider provider = StarfaceComponentProvider.getInstance();

	private static final int PIN_LENGTH = 6;

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * @return a random PIN of six digits, e.g. "048213"
	 */
	public static String generateRandomPIN() {
		StringBuilder pin = new StringBuilder(PIN_LENGTH);
		for (int i = 0; i < PIN_LENGTH; i++) {
			pin.append(RANDOM.nextInt(10));
		}
		return pin.toString();
	}

	/**
	 * Mails each user with an e-mail address the phone PIN, in the background: the users are
	 * split into stacks of the given size, each stack one task of the system's pool.
	 *
	 * @param onlyUsersWithPhysicalPhones true to leave out users without a provisioned phone
	 */
	public void sendPinMailToUsers(List<ExtendedUserData> users, int stackSize, Boolean onlyUsersWithPhysicalPhones, Logger log) {
		for (int from = 0; from < users.size(); from += stackSize) {
			List<ExtendedUserData> stack = users.subList(from, Math.min(from + stackSize, users.size()));
			provider.fetch(ExecutorComponent.class).getScheduledExecutorService().execute(() -> {
				for (ExtendedUserData user : stack) {
					try {
						sendPinMail(user, Boolean.TRUE.equals(onlyUsersWithPhysicalPhones), log);
					} catch (RuntimeException e) {
						log.error("The PIN mail to account " + user.getAccountId() + " failed", e);
					}
				}
			});
		}
	}

	private void sendPinMail(ExtendedUserData user, boolean onlyUsersWithPhysicalPhones, Logger log) {
		PersonAndAccountHandler accountHandler = provider.fetch(PersonAndAccountHandler.class);
		String email = accountHandler.getEmailOfPersonForAccountId(user.getAccountId());
		if (StringUtils.isBlank(email)
				|| (onlyUsersWithPhysicalPhones && provider.fetch(SipAndPhonesHandler.class).getPhonesForUser(user.getAccountId()).isEmpty())) {
			return;
		}
		Locale locale = i18nFilter.getLocale();
		boolean sent = provider.fetch(MailComponent.class)
				.mailTo(email)
				.subject(Message.getMessage(locale, "de.galvimex.starface.pin.mail.subject"))
				.text(Message.getMessage(locale, "de.galvimex.starface.pin.mail.text",
						new Object[] {user.getName(), accountHandler.getPhonePIN(user.getAccountId())}))
				.templateType(TemplateType.USER)
				.locale(locale)
				.send()
				.isSuccess();
		if (!sent) {
			log.warn("The PIN mail to {} could not be sent", email);
		}
	}
}
