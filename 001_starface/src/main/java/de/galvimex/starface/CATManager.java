/*
 * Gives code outside the component provider's wiring a singleton through which it obtains the
 * database connector and the wire settings, group, and person and account handlers. Each getter
 * looks the component up in the provider on every call and holds no reference itself.
 */
package de.galvimex.starface;

import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;
import de.galvimex.starface.persistence.connector.GroupHandler;
import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;
import de.galvimex.starface.persistence.connector.WireSettingsHandler;

/**
 * Static access to the database handlers for code that is not wired by the component provider.
 * The handlers are the provider's instances.
 */
public final class CATManager {

	private static final CATManager INSTANCE = new CATManager();

	private CATManager() {
	}

	public static CATManager getInstance() {
		return INSTANCE;
	}

	public CATConnectorPGSQL getCatConnectorPGSQL() {
		// Not cached here, so whatever instance the provider holds at call time is returned.
		return StarfaceComponentProvider.getInstance().fetch(CATConnectorPGSQL.class);
	}

	public WireSettingsHandler getWireSettingsHandler() {
		return StarfaceComponentProvider.getInstance().fetch(WireSettingsHandler.class);
	}

	public GroupHandler getGroupHandler() {
		return StarfaceComponentProvider.getInstance().fetch(GroupHandler.class);
	}

	public PersonAndAccountHandler getPersonAndAccountHandler() {
		return StarfaceComponentProvider.getInstance().fetch(PersonAndAccountHandler.class);
	}
}
