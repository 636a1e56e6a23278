package de.galvimex.starface.helpers.ldap.integrations.estos;

import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.helpers.ldap.integrations.LDAPIntegration;
import de.galvimex.starface.helpers.ldap.integrations.LDAPIntegrationContext;
import de.galvimex.starface.manager.beans.SearchBean;
import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;

import java.util.Optional;

/**
 * Searches of a meta directory run on behalf of the searching user. Available when the meta
 * directory lists the {@link MetaDirectorySearchUserIdControl}.
 */
public class MetaDirectorySearchUserIdIntegration extends LDAPIntegration {

	private StarfaceComponentProvider componentProvider;

	@Override
	public String description() {
		return "meta directory search user id";
	}

	@Override
	public Optional<Class<? extends LDAPIntegration>> parentIntegration() {
		return Optional.of(MetaDirectoryIntegration.class);
	}

	@Override
	public void detectAndLoad(LDAPIntegrationContext context) {
		componentProvider = context.componentProvider();
		available = context.rootDSE().supportsControl(MetaDirectorySearchUserIdControl.OID);
	}

	/**
	 * The user id of a search is the login of the searching account.
	 */
	public String buildSearchUserId(SearchBean searchBean) {
		return componentProvider.fetch(PersonAndAccountHandler.class).getLoginIdByAccountId(searchBean.getAccountId());
	}
}
