/*
 * Builds a backup as a ZIP in a fixed order: the manifest, then one CSV per public table written
 * by PostgreSQL COPY, then the sequence values, then the announce files if they are asked for. The
 * ExportConfig flags leave out the call record tables, matched by isCdrTable, and the chat history
 * tables; the manifest records which of them were stored. All output goes through a
 * TransactionalFileOutputStream. exportData does not call executeDatabaseMaintenanceBeforeBackup;
 * the caller must run it separately.
 */
package de.galvimex.starface.db.export;

import de.galvimex.commons.io.TransactionalFileOutputStream;
import de.galvimex.starface.StarfaceDataSource;
import de.galvimex.starface.StarfaceReleaseInfo;
import de.galvimex.starface.db.ExportConfig;
import de.galvimex.starface.db.container.SarContainer;
import de.galvimex.starface.helpers.VoiceboxAnnounceService;
import de.starface.core.component.StarfaceComponentProvider;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.postgresql.PGConnection;
import org.postgresql.copy.CopyManager;

/**
 * Writes system backups of the PBX database (see {@link SarContainer}).
 */
public class DBExporter {

	/**
	 * The tables of the chat history, kept by the XMPP server.
	 */
	public static final Set<String> CHAT_HISTORY_TABLES = Set.of("ofmessagearchive", "ofconversation", "ofconparticipant");

	/**
	 * Fetched once per instance; the data source and announce service are looked up on each call.
	 */
	private final StarfaceComponentProvider provider = StarfaceComponentProvider.getInstance();

	/**
	 * @return whether the table holds call records (with fax, voicemail and recording records)
	 */
	public static boolean isCdrTable(String table) {
		// A case-sensitive prefix match, so "cdr" and every table whose name starts with "cdr"
		// count.
		return table.startsWith("cdr");
	}

	/**
	 * Frees the space of deleted rows and updates the planner statistics.
	 */
	public void executeDatabaseMaintenanceBeforeBackup() throws SQLException {
		try (Connection con = provider.fetch(StarfaceDataSource.class).getConnection();
				Statement stmt = con.createStatement()) {
			// PostgreSQL refuses VACUUM inside a transaction block, so this connection must be in
			// autocommit mode.
			stmt.execute("VACUUM ANALYZE");
		}
	}

	/**
	 * Writes the backup file. The file appears only when it is complete; its folder is created if
	 * missing.
	 */
	public void exportData(ExportConfig config) throws SQLException, IOException {
		File file = new File(config.getFilePath());
		FileUtils.forceMkdirParent(file);
		TransactionalFileOutputStream out = new TransactionalFileOutputStream(file);
		try (Connection con = provider.fetch(StarfaceDataSource.class).getConnection()) {
			// Not in a try-with-resources block, so a failure never closes and commits the stream;
			// only the close at the end does that.
			ZipOutputStream zip = new ZipOutputStream(out);
			Properties manifest = new Properties();
			manifest.setProperty(SarContainer.CREATE_TIME, String.valueOf(System.currentTimeMillis()));
			manifest.setProperty(SarContainer.SOFTWARE_VERSION, StarfaceReleaseInfo.getVersion());
			// Properties.setProperty throws on a null value, so a missing comment is stored as "".
			manifest.setProperty(SarContainer.COMMENT, config.getComment() == null ? "" : config.getComment());
			manifest.setProperty(SarContainer.CDR_STORED, String.valueOf(config.isStoreCdrData()));
			manifest.setProperty(SarContainer.VOICEBOX_ANNOUNCES_STORED, String.valueOf(config.isStoreVoiceboxAnnounces()));
			manifest.setProperty(SarContainer.CHAT_HISTORY_STORED, String.valueOf(config.isStoreChatHistory()));
			zip.putNextEntry(new ZipEntry(SarContainer.MANIFEST));
			manifest.store(zip, null);

			// Throws SQLException if the pooled connection does not wrap a PostgreSQL connection.
			CopyManager copy = con.unwrap(PGConnection.class).getCopyAPI();
			// Sorting by name keeps the order of the entries the same from one backup to the next.
			for (String table : queryColumn(con, "SELECT tablename FROM pg_tables WHERE schemaname = 'public' ORDER BY tablename")) {
				if ((isCdrTable(table) && !config.isStoreCdrData()) || (CHAT_HISTORY_TABLES.contains(table) && !config.isStoreChatHistory())) {
					continue;
				}
				zip.putNextEntry(new ZipEntry(SarContainer.TABLE_PREFIX + table + SarContainer.TABLE_SUFFIX));
				// Quoting keeps the table name's case, and HEADER makes the first CSV line the
				// column names.
				copy.copyOut("COPY \"" + table + "\" TO STDOUT WITH (FORMAT csv, HEADER)", zip);
			}

			Properties sequences = new Properties();
			try (Statement stmt = con.createStatement();
					ResultSet rs = stmt.executeQuery("SELECT sequencename, last_value FROM pg_sequences WHERE schemaname = 'public' AND last_value IS NOT NULL")) {
				while (rs.next()) {
					sequences.setProperty(rs.getString(1), rs.getString(2));
				}
			}
			// With the table prefix the entry is "db/sequences.properties", next to the CSV files
			// but without their suffix.
			zip.putNextEntry(new ZipEntry(SarContainer.TABLE_PREFIX + SarContainer.SEQUENCES));
			sequences.store(zip, null);

			if (config.isStoreVoiceboxAnnounces()) {
				for (File announce : provider.fetch(VoiceboxAnnounceService.class).getAnnounceFiles()) {
					// Named by file name alone, so two announce files with the same name would
					// make putNextEntry throw a ZipException.
					zip.putNextEntry(new ZipEntry(SarContainer.ANNOUNCE_PREFIX + announce.getName()));
					FileUtils.copyFile(announce, zip);
				}
			}
			// Writes the ZIP directory and closes the stream underneath; an exception earlier
			// skips this line.
			zip.close();
		} finally {
			// discards the file unless the close above has committed it
			out.abort();
		}
	}

	/**
	 * Returns the first column of each row in query order; an empty list when there are no rows.
	 */
	private static List<String> queryColumn(Connection con, String sql) throws SQLException {
		List<String> values = new ArrayList<>();
		try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}
}
