package de.galvimex.starface.db.backup;

import lombok.Getter;
import lombok.Setter;

/**
 * A place a backup schedule writes to, with its access data and how many copies it keeps.
 */
@Getter
@Setter
public class BackupLocationBean {

	public enum Type {
		SMB, SFTP, HDD
	}

	private int locationId;
	private int scheduleID;
	private Type type;
	private int maxCopies;
	private String mail;
	private String host;
	private String path;
	private String user;
	private String pass;
	private String bucket;
	private String region;
	private String smbSec;

	public String getTypeName() {
		return type.name();
	}
}
