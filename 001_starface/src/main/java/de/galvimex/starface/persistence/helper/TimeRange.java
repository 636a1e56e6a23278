/*
 * Computes start and end bounds for a Calendar field and a signed distance, measured from today's
 * midnight on the calendar supplied by Time.currentCalendar. The constructor sets both bounds to
 * midnight, lets applyTimeRange adjust them for the given field, then stores each bound both as a
 * calendar and as a Timestamp. The calendars are lenient, so out-of-range values such as month -1
 * or day 0 roll into neighbouring months and years. The calendar and stamp setters keep the two in
 * step, except setStartStamp and setEndStamp, which change only the stamp.
 */
package de.galvimex.starface.persistence.helper;

import de.galvimex.starface.util.Time;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class TimeRange implements Serializable
{
	private static final long	serialVersionUID	= 7640592652871440747L;

	Calendar			startDate;
	Calendar			endDate;

	Timestamp		startStamp;
	Timestamp		endStamp;

	int				calenderType;
	int				timeRange;
	boolean 		futureRange; //positive values are forward in time, negative backward in time.

	static final long	ONE_HOUR			= 1000L * 60 * 60;


	/**
	 * Leaves every field null, so getStart, getEnd and the long getters throw NullPointerException
	 * until stamps are set.
	 */
	public TimeRange()
	{}

	public TimeRange(int unit,int distance)
	{
		calenderType = unit;
		timeRange = distance;

		// A distance of 0 counts as forward, so the "this" ranges take the future branches.
		futureRange = timeRange > -1;

		initializeDate();
		applyTimeRange();

		// The Calendar setters derive the stamps here, and they also pick up calendars that the
		// custom-month branch replaced.
		setStartDate(startDate);
		setEndDate(endDate);
	}

	private void applyTimeRange()
	{
		// A field with no case leaves both bounds at today's midnight.
		switch(calenderType)
		{
			case Calendar.MONTH: 			applyMonthRange();break;
			case Calendar.WEEK_OF_YEAR: 	applyWeekOfYearRange();break;
			case Calendar.DAY_OF_YEAR: 		applyDayOfYearRange();break;

			case Calendar.HOUR_OF_DAY:
			case Calendar.HOUR:				applyHourRange();break;

			case Calendar.MINUTE: 			applyMinuteRange();break;
		}
	}

	private void initializeDate()
	{
		startDate = currentInitialCalendar();
		endDate = currentInitialCalendar();
	}

	private void applyMonthRange()
	{
		if(futureRange)
			applyFutureMonthRange();
		else
			applyRecentMonthRange();
	}
	private  void applyRecentMonthRange()
	{
		endDate.set(Calendar.HOUR_OF_DAY, 23);
		endDate.set(Calendar.MINUTE, 59);
		endDate.set(Calendar.SECOND, 59);
		endDate.set(Calendar.MILLISECOND, 999);

		// Three or more months back keeps today as the end and moves the start back from today's
		// midnight. For example, on 15 May with -3 the range runs from 15 Feb 00:00 to 15 May
		// 23:59:59.999.
		if(timeRange < -2)
		{
			startDate.set(Calendar.MONTH, endDate.get(Calendar.MONTH)+timeRange);
		}
		else
		{
			// One or two months back snaps to whole months. On 15 March with -1 the start is 1
			// February 00:00, and day 0 moves the end to the last day of February. In January,
			// month -1 rolls to December of the year before.
			startDate.set(Calendar.MONTH, startDate.get(Calendar.MONTH)+timeRange);
			startDate.set(Calendar.DAY_OF_MONTH, 1);
			startDate.set(Calendar.HOUR_OF_DAY, 0);
	
			endDate.set(Calendar.DAY_OF_MONTH, 0);
		}
	}
	private void applyFutureMonthRange()
	{
		if(timeRange == 0) //THIS MONTH
		{
			startDate.set(Calendar.DAY_OF_MONTH, 1);
			startDate.set(Calendar.HOUR_OF_DAY, 0);
			
			// Day 0 of next month is the last day of this month, so a run in March ends at 31
			// March 23:59:59.999.
			endDate.set(Calendar.MONTH, endDate.get(Calendar.MONTH)+1);
			endDate.set(Calendar.DAY_OF_MONTH, 0);
			endDate.set(Calendar.HOUR_OF_DAY, 23);
			endDate.set(Calendar.MINUTE, 59);
			endDate.set(Calendar.SECOND, 59);
			endDate.set(Calendar.MILLISECOND, 999);
		}
		else //CUSTOM MONTH
		{
			// Both bounds use the current time, not midnight: the start is now, and the end is the
			// same clock time timeRange months later.
			endDate = currentCalendar();
			endDate.set(Calendar.MONTH, endDate.get(Calendar.MONTH) + timeRange);
			startDate = currentCalendar();
		}
	}

	private void applyMinuteRange()
	{
		startDate.set(Calendar.MINUTE, startDate.get(Calendar.MINUTE) + timeRange);
		endDate.set(Calendar.MINUTE, endDate.get(Calendar.MINUTE) + timeRange);
	}
	private void applyHourRange()
	{
		startDate.set(Calendar.HOUR_OF_DAY, startDate.get(Calendar.HOUR_OF_DAY) + timeRange);
		endDate.set(Calendar.HOUR_OF_DAY, endDate.get(Calendar.HOUR_OF_DAY) + timeRange);
	}
	private void applyDayOfYearRange()
	{
		// The end is one day past the start's day, both at midnight. TODAY spans today 00:00 to
		// tomorrow 00:00, and YESTERDAY spans yesterday 00:00 to today 00:00.
		startDate.set(Calendar.DAY_OF_YEAR, startDate.get(Calendar.DAY_OF_YEAR) + timeRange);

		endDate.set(Calendar.DAY_OF_YEAR, endDate.get(Calendar.DAY_OF_YEAR) +1+ timeRange);

	}
	private void applyWeekOfYearRange()
	{
		startDate.set(Calendar.WEEK_OF_YEAR, startDate.get(Calendar.WEEK_OF_YEAR) + timeRange);
		// The start moves to the calendar's locale-dependent first day of the shifted week, at
		// 00:00.
		startDate.set(Calendar.DAY_OF_WEEK, startDate.getFirstDayOfWeek());

		// The end takes the first-day value plus 6 and is set to 23:59:59.999 before its week is
		// shifted by the same distance.
		endDate.set(Calendar.DAY_OF_WEEK, endDate.getFirstDayOfWeek() + 6);
		endDate.set(Calendar.HOUR_OF_DAY, 23);
		endDate.set(Calendar.MINUTE, 59);
		endDate.set(Calendar.SECOND, 59);
		endDate.set(Calendar.MILLISECOND, 999);
		endDate.set(Calendar.WEEK_OF_YEAR, endDate.get(Calendar.WEEK_OF_YEAR) + timeRange);
	}

	public static Calendar currentInitialCalendar()
	{
		Calendar actualDate = currentCalendar();
		actualDate.set(Calendar.HOUR_OF_DAY, 0);
		actualDate.set(Calendar.MINUTE, 0);
		actualDate.set(Calendar.SECOND, 0);
		actualDate.set(Calendar.MILLISECOND, 0);

		return actualDate;
	}
	public static Calendar currentCalendar()
	{
		Calendar actualDate = Time.currentCalendar();
		// Lenient mode lets the apply methods set fields beyond their normal ranges and have them
		// roll over.
		actualDate.setLenient(true);

		return actualDate;
	}

	public Calendar getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Calendar endDate)
	{
		this.endDate = endDate;
		this.endStamp = new Timestamp(endDate.getTimeInMillis());
	}

	public void setEndDate(Date endDate)
	{
		if (null == this.endDate)
		{
			this.endDate = Calendar.getInstance();
		}
		// Changes the existing calendar in place, so a calendar already obtained from getEndDate
		// changes too.
		this.endDate.setTime(endDate);
		this.endStamp = new Timestamp(this.endDate.getTimeInMillis());
	}

	public Timestamp getEndStamp()
	{
		return endStamp;
	}

	public void setEndStamp(Timestamp endStamp)
	{
		// Changes only the stamp; endDate keeps its old value.
		this.endStamp = endStamp;
	}

	public Calendar getStartDate()
	{
		return startDate;
	}

	public Date getStart()
	{
		return new Date(startStamp.getTime());
	}

	public Date getEnd()
	{
		return new Date(endStamp.getTime());
	}

	public void setStartDate(Date startDate)
	{
		if (null == this.startDate)
		{
			this.startDate = Calendar.getInstance();
		}
		this.startDate.setTime(startDate);
		this.startStamp = new Timestamp(this.startDate.getTimeInMillis());
	}

	public void setStartDate(Calendar startDate)
	{
		this.startDate = startDate;
		this.startStamp = new Timestamp(startDate.getTimeInMillis());
	}

	public Timestamp getStartStamp()
	{
		return startStamp;
	}

	public void setStartStamp(Timestamp startStamp)
	{
		this.startStamp = startStamp;
	}

	public long getEndStampLong()
	{
		return endStamp.getTime();
	}

	public long getStartStampLong()
	{
		return startStamp.getTime();
	}

	@Override
	public int hashCode()
	{
		// Hashes the bounds only, as equals compares them; unit, distance and direction are
		// ignored.
		return Objects.hash(startDate, endDate, startStamp, endStamp);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TimeRange other = (TimeRange) obj;
		if (endDate == null)
		{
			if (other.endDate != null)
				return false;
		} else if (!endDate.equals(other.endDate))
			return false;
		if (endStamp == null)
		{
			if (other.endStamp != null)
				return false;
		} else if (!endStamp.equals(other.endStamp))
			return false;
		if (startDate == null)
		{
			if (other.startDate != null)
				return false;
		} else if (!startDate.equals(other.startDate))
			return false;
		if (startStamp == null)
		{
			if (other.startStamp != null)
				return false;
		} else if (!startStamp.equals(other.startStamp))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		return "[start=" + startStamp + ", end=" + endStamp + "] : days: " + getDaysBetween();
	}

	/**
	 * Adds one hour before the whole-day integer division, so a span up to an hour short of full
	 * days still counts them. 1 to 31 March 23:59:59.999 gives 31, and TODAY gives (24h + 1h) /
	 * 24h = 1.
	 */
	public int getDaysBetween()
	{
		if(futureRange)
		{
			return (int) ((endDate.getTime().getTime() - startDate.getTime().getTime() + ONE_HOUR) / (ONE_HOUR * 24));
		}
		else
		{
			return (int) ((endDate.getTime().getTime() - startDate.getTime().getTime() + ONE_HOUR) / (ONE_HOUR * 24));
		}
	}

}
