package de.galvimex.starface.db.backup;

import java.io.File;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A backup file offered for a restore, with the data of its manifest.
 */
@Getter
@Setter
public class BackupImportFileBean {

	private String name;
	private BackupLocationBean location;
	private Date date;
	private String version;
	private String comment;
	private File file;
	private long size;
	private boolean cdrStored;
	private boolean voiceboxAnnouncesStored;
}
