package de.galvimex.starface.db.backup;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A backup schedule: what is backed up, from which start date and how often, where to, and the
 * state of its last run.
 */
@Getter
@Setter
public class BackupScheduleBean {

	/**
	 * How often a schedule runs.
	 */
	public enum Type {
		ONCE, DAILY, WEEKLY, MONTHLY
	}

	private int id;
	private String name;
	private String mail;
	private Type type;
	private Date startDate;
	private Date lastDate;
	private Date nextDate;
	private int runinfo;
	private long filesize;
	private boolean compressed;
	private boolean enctrypted;
	private boolean backupCdrVoice;
	private boolean backupVoicemailAnnounces;
	private boolean backupChatHistory;
	private List<BackupLocationBean> locations;
	private List<BackupLogBean> log;

	public String getTypeName() {
		return type.name();
	}
}
