/*
 * Restores a backup zip into the PBX database and the announce directory. Table entries chosen by
 * name and by the import options are emptied and refilled by COPY. The sequences are reset in the
 * same transaction. The voicebox announces are written only after the commit, and passive mode is
 * set only after the zip is closed. An error before the commit rolls the database back; an error
 * after it leaves the restored tables committed.
 */
package de.galvimex.starface.ajax;

import de.galvimex.starface.StarfaceDataSource;
import de.galvimex.starface.db.ImportConfig;
import de.galvimex.starface.db.container.SarContainer;
import de.galvimex.starface.db.export.DBExporter;
import de.galvimex.starface.helpers.VoiceboxAnnounceService;
import de.galvimex.starface.helpers.failover.FailoverComponent;
import de.starface.core.component.StarfaceComponent;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.config.ConfigComponent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.postgresql.PGConnection;
import org.postgresql.copy.CopyManager;

/**
 * Restores system backups (see {@link SarContainer}).
 */
public class ServerBackupHandler extends StarfaceComponent {

	/**
	 * Injected by the component provider; each call to getConnection opens a new connection,
	 * closed by the try block below.
	 */
	@ComponentField
	private StarfaceDataSource dataSource;

	@ComponentField
	private ConfigComponent configComponent;

	/**
	 * Restores the backup file of the configuration. Each table in the backup gets the backup's
	 * rows in one transaction, with the call records only as chosen; tables that the backup lacks
	 * keep theirs. Then the sequences are set to the backup's values and the voicebox announces
	 * are copied, if chosen.
	 */
	public void startProgress(ImportConfig config) throws SQLException, IOException {
		// The zip and the connection are both closed when the method ends, on error too.
		try (ZipFile zip = new ZipFile(config.getFilePath()); Connection con = dataSource.getConnection()) {
			// The cast turns the stream of ZipEntry subtypes into a List<ZipEntry>.
			List<ZipEntry> tables = zip.stream()
					.filter(entry -> entry.getName().startsWith(SarContainer.TABLE_PREFIX) && entry.getName().endsWith(SarContainer.TABLE_SUFFIX))
					.filter(entry -> restores(config, tableName(entry)))
					.map(entry -> (ZipEntry) entry)
					.toList();
			// Needed for SET LOCAL and for the rollback below: with autocommit each statement
			// would be its own transaction, and the replica setting would end at once.
			con.setAutoCommit(false);
			try (Statement stmt = con.createStatement()) {
				// the rows come back in any order, so foreign keys are not checked meanwhile
				stmt.execute("SET LOCAL session_replication_role = replica");
				CopyManager copy = con.unwrap(PGConnection.class).getCopyAPI();
				for (ZipEntry entry : tables) {
					// Empties the table before COPY adds the rows. Inner quotes are doubled, so a
					// name with quotes or capitals is used exactly as written.
					stmt.execute("DELETE FROM \"" + tableName(entry).replace("\"", "\"\"") + "\"");
					try (InputStream in = zip.getInputStream(entry)) {
						// HEADER makes COPY skip the first CSV line.
						copy.copyIn("COPY \"" + tableName(entry).replace("\"", "\"\"") + "\" FROM STDIN WITH (FORMAT csv, HEADER)", in);
					}
				}
				// Looked up by its exact name, separately from the table filter; without this
				// entry the sequences keep their current values.
				ZipEntry sequenceEntry = zip.getEntry(SarContainer.TABLE_PREFIX + SarContainer.SEQUENCES);
				if (sequenceEntry != null) {
					Properties sequences = new Properties();
					try (InputStream in = zip.getInputStream(sequenceEntry)) {
						sequences.load(in);
					}
					// quote_ident keeps the property name a single identifier before the regclass
					// cast, so a sequence name with capitals is found as written.
					try (PreparedStatement setval = con.prepareStatement("SELECT setval(quote_ident(?)::regclass, ?)")) {
						for (String sequence : sequences.stringPropertyNames()) {
							setval.setString(1, sequence);
							// A value that is not a whole number throws NumberFormatException,
							// which the catch below also rolls back.
							setval.setLong(2, Long.parseLong(sequences.getProperty(sequence)));
							setval.execute();
						}
					}
				}
			} catch (SQLException | IOException | RuntimeException e) {
				// Undoes the deletes too, so no table is left empty or half filled, then passes
				// the exception on.
				con.rollback();
				throw e;
			}
			con.commit();

			// Runs after the commit, so an I/O error here leaves the restored tables committed.
			if (config.isRestoreVoiceboxAnnounces()) {
				for (ZipEntry entry : zip.stream().filter(entry -> entry.getName().startsWith(SarContainer.ANNOUNCE_PREFIX)).toList()) {
					File target = new File(VoiceboxAnnounceService.ANNOUNCE_DIR,
							StringUtils.removeStart(entry.getName(), SarContainer.ANNOUNCE_PREFIX));
					// Compares canonical paths, so a name such as "../x" that resolves outside the
					// announce directory is skipped.
					if (!target.getCanonicalFile().toPath().startsWith(
							new File(VoiceboxAnnounceService.ANNOUNCE_DIR, "").getCanonicalFile().toPath())) {
						log.warn("Skipping announce entry outside the announce directory: {}", entry.getName());
						continue;
					}
					try (InputStream in = zip.getInputStream(entry)) {
						FileUtils.copyInputStreamToFile(in, target);
					}
				}
			}
		}
		// Reached only when everything above succeeded, since every exception leaves the method
		// earlier.
		if (config.isEnablePassiveMode()) {
			configComponent.setSetupValueAsBoolean(FailoverComponent.PASSIVE_MODE_KEY, true);
		}
		log.info("Backup restored from {}", config.getFilePath());
	}

	/**
	 * For example, TABLE_PREFIX + "account" + TABLE_SUFFIX gives "account"; a missing prefix or
	 * suffix leaves the name unchanged.
	 */
	private static String tableName(ZipEntry entry) {
		return StringUtils.removeEnd(StringUtils.removeStart(entry.getName(), SarContainer.TABLE_PREFIX), SarContainer.TABLE_SUFFIX);
	}

	/**
	 * Non-CDR tables are always restored. Among CDR tables, names containing "voicemail" follow
	 * isRestoreVoicemails and the rest follow isRestoreCdr.
	 */
	private static boolean restores(ImportConfig config, String table) {
		if (!DBExporter.isCdrTable(table)) {
			return true;
		}
		return table.contains("voicemail") ? config.isRestoreVoicemails() : config.isRestoreCdr();
	}
}
