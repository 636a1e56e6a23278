package de.galvimex.starface.db;

import de.galvimex.starface.db.backup.BackupLocationBean;

import lombok.Getter;
import lombok.Setter;

/**
 * What a restore takes from a backup file.
 */
@Getter
@Setter
public class ImportConfig {

	private boolean restoreCdr;
	private boolean restoreVoicemails;
	private boolean restoreVoiceboxAnnounces;
	private String filePath;
	/**
	 * Whether the network address of the backed up PBX is left out; a backup holds none.
	 */
	private boolean ignoreIP;
	/**
	 * Whether the PBX goes into the passive mode of a failover pair after the restore.
	 */
	private boolean enablePassiveMode;
	private BackupLocationBean location;
}
