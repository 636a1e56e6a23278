/*
 * Converter to database version 242 that runs two SQL scripts in order on the given connection:
 * one renames the Snom M900 key in autoprovisioningproperties, the other removes the h264 codec
 * from softphone SIP accounts of the Windows and Mac apps.
 */
package de.galvimex.starface.db.v242;

import de.galvimex.starface.db.SqlConverter;

import java.sql.Connection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConverterV240ToV242 implements SqlConverter {

	private static final Logger logger = LogManager.getLogger(ConverterV240ToV242.class);

	@Override
	public int getTargetDBVersion() {
		return 242;
	}

	@Override
	public void convert(Connection conn) throws Exception {
		logger.info(() -> this.getClass().getSimpleName() + " is here.");

		executeSqlScriptOrFail(conn, "v242_rename_snom_m900_key_in_autoprovisioningproperties.sql",
				"Renaming Snom M900 key in autoprovisioningproperties", logger);

		executeSqlScriptOrFail(conn, "v242_remove_codec_h264_from_desktop_apps.sql",
				"Removing the codec 'h264' from SIP accounts (Softphones) of the Windows and Mac apps.", logger);
	}
}
