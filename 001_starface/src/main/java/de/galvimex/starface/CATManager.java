package de.galvimex.starface;

import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;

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
		return StarfaceComponentProvider.getInstance().fetch(CATConnectorPGSQL.class);
	}
}
