/*
 * Sends a subject and text to a STARFACE user's e-mail address. execute rejects account ids of
 * zero or below, then dispatches on transport: e-mail calls sendOverEmail, Jabber does nothing,
 * and any other value is logged as an error. sendOverEmail looks up the user's data through the
 * CATManager singleton, requires a non-blank address and builds a locale from the user's language.
 * It then sends the message through a MailComponent fetched from the context provider, using the
 * user template and the sender name "STARFACE". Failures are logged, not thrown.
 */
package de.galvimex.starface.module.core.runtime.functions.net;

import de.starface.core.component.utils.MailComponent;
import de.starface.core.component.utils.mailbranding.TemplateType;
import de.galvimex.starface.CATManager;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.persistence.databean.core.ExtendedUserData;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Sends an e-mail to a STARFACE user.")
public class MessageUser implements IBaseExecutable
{
	private static final String EMAIL = "E-mail";
	private static final String JABBER = "Jabber";

	@InputVar(label = "user", type = VariableType.STARFACE_USER, valueByValueAllowed=false, description = "Insert the user login ID or select a user from the dropdown.")
	public Integer accountId = 0;

	@InputVar(label = "Subject", description = "Subject of the message.")
	public String subject = "";

	@InputVar(label = "Text", description = "Text of the message.")
	public String message = "";

	public String transport = EMAIL;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception
	{
		// The default of 0 means no user was chosen, so nothing is sent.
		if (accountId <= 0)
		{
			context.getLog().warn(this.getClass().getName() + ": Invalid accountId: " + accountId);
			return;
		}
		// The comparison ignores case, so "e-mail" also selects this branch; a null transport
		// matches neither constant and reaches the error branch.
		if (StringUtils.equalsIgnoreCase(this.transport, EMAIL))
		{
			sendOverEmail(context);
		}
		else if (StringUtils.equalsIgnoreCase(this.transport, JABBER))
		{
			// Jabber transport is not implemented
		}
		else
		{
			context.getLog().error(this.getClass().getName() + ": Unknown transport protocol: '" + this.transport + "'");
		}
	}

	/**
	 * Sends the message over E-mail.
	 * 
	 * @param context
	 *            Given runtime environment.
	 */
	private void sendOverEmail(IRuntimeEnvironment context)
	{
		ExtendedUserData userData = CATManager.getInstance().getPersonAndAccountHandler().getExtendedUserDataById(this.accountId);
		if (userData == null)
		{
			context.getLog().error(this.getClass().getName() + ": No user data found for account id: " + this.accountId);
			return;
		}
		if (StringUtils.isBlank(userData.getEmail()))
		{
			context.getLog().error("No e-mail address found for account " + accountId);
			return;
		}
		// The locale is built directly from the stored language string.
		Locale locale = Locale.of(userData.getLanguage());

		MailComponent mailComponent = context.provider().fetch(MailComponent.class);
		boolean success = mailComponent//
				.mailTo(userData.getEmail()) //
				.subject(this.subject) //
				.text(this.message) //
				.templateType(TemplateType.USER) //
				.locale(locale) //
				.fromName("STARFACE") //
				.send() //
				.isSuccess();

		// A failed send is only logged; the function has no output that reports it.
		if (!success)
		{
			context.getLog().error(this.getClass().getName() + ": Sending message over e-mail failed. Target address: " + userData.getEmail());
		}
	}

}
