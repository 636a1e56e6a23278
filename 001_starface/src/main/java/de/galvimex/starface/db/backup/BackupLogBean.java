package de.galvimex.starface.db.backup;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One message of a run of a backup schedule.
 */
@Getter
@Setter
public class BackupLogBean {

	private int scheduleId;
	private String location;
	private Date date;
	private String message;
	private int runinfo;
}
