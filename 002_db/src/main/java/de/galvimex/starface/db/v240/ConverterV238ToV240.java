package de.galvimex.starface.db.v240;

import de.galvimex.starface.db.SqlConverter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converter to schema version 240. Both scripts run in sequence on the same connection, in the
 * order called in convert.
 */
public class ConverterV238ToV240 implements SqlConverter {
	private static final Logger logger = LogManager.getLogger(ConverterV238ToV240.class);

	@Override
	public int getTargetDBVersion() {
		// Returns 240, not 239, so this converter takes the schema from 238 straight to 240.
		return 240;
	}

	@Override
	public void convert(Connection conn) throws Exception {
		logger.info(() -> this.getClass().getSimpleName() + " is here.");
		// The Gigaset script runs before the Snom DECT credentials script.
		changeNamingOfSetupKeyAndAPPropertyForGigasetNSeries(conn);
		insertSnomDectNewWebCredentialsIntoSetup(conn);
	}

	/**
	 * Update the setup key and AutoprovisioningProperty key for the Gigaset N Series.
	 *
	 * @param conn The database connection.
	 */
	void changeNamingOfSetupKeyAndAPPropertyForGigasetNSeries(Connection conn) throws SQLException, IOException {
		executeSqlScriptOrFail(conn, "v240_introduce_gigaset_n610.sql", "Introducing N610", logger);
	}

	/**
	 * Replace the old Snom DECT web credentials with new ones in the setup table.
	 *
	 * @param conn The database connection.
	 */
	void insertSnomDectNewWebCredentialsIntoSetup(Connection conn) throws SQLException, IOException {
		executeSqlScriptOrFail(conn, "v240_insert_snom_dect_new_web_credentials_into_setup.sql",
				"Replacing old web credentials and inserting new ones for Snom DECT bases into the setup table.",
				logger);
	}
}
