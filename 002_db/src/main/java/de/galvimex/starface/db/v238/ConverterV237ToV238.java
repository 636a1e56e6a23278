/*
 * Converter to database version 238 whose only step adds web credentials for Snom D8xx phones to
 * the setup table through a SQL script.
 */
package de.galvimex.starface.db.v238;

import de.galvimex.starface.db.SqlConverter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConverterV237ToV238 implements SqlConverter {

	private static final Logger logger = LogManager.getLogger(ConverterV237ToV238.class);

	@Override
	public int getTargetDBVersion() {
		return 238;
	}

	@Override
	public void convert(Connection conn) throws Exception {
		logger.info(() -> this.getClass().getSimpleName() + " is here.");

		insertSnomD8WebCredentialsIntoSetup(conn);
	}

	/**
	 * Package-private, so same-package code can run this step on its own; it passes the script
	 * name, a log description and this class's logger to executeSqlScriptOrFail.
	 */
	void insertSnomD8WebCredentialsIntoSetup(Connection conn) throws SQLException, IOException {
		executeSqlScriptOrFail(conn, "v238_insert_snom_d8_web_credentials_into_setup.sql",
				"Inserting new web credentials for Snom D8xx phones into the setup table.", logger);
	}
}
