package de.galvimex.starface.db.backup;

import de.starface.core.component.StarfaceComponent;

import java.util.Calendar;
import java.util.Date;

/**
 * The backup component; here it knows when a schedule runs.
 */
public class BackupManager extends StarfaceComponent {

	/**
	 * The next run of a schedule: the first date of its series (start date plus whole steps of its
	 * type) that is not in the past. Steps are counted from the start date, so a monthly schedule
	 * from the 31st runs on the last day of shorter months and on the 31st again after them. A
	 * schedule that runs once keeps its start date.
	 */
	public static Date getNextTime(BackupScheduleBean.Type type, Date startDate) {
		if (type == BackupScheduleBean.Type.ONCE) {
			return startDate;
		}
		int field = switch (type) {
			case WEEKLY -> Calendar.WEEK_OF_YEAR;
			case MONTHLY -> Calendar.MONTH;
			default -> Calendar.DAY_OF_MONTH;
		};
		Calendar now = Calendar.getInstance();
		Calendar next = Calendar.getInstance();
		next.setTime(startDate);
		for (int steps = 1; next.before(now); steps++) {
			next.setTime(startDate);
			next.add(field, steps);
		}
		return next.getTime();
	}
}
