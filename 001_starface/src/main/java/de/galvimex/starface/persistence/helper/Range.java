/*
 * Describes a selectable date range as a caption key, a display name derived from it, account and
 * list ids, a selection flag and a TimeRange. The static factories build fresh preset ranges from
 * a Calendar field and a signed distance. Because the TimeRange is computed in the constructor
 * from the current clock, a range's bounds reflect the moment it was created. Ranges order by
 * name, ignoring case.
 */
package de.galvimex.starface.persistence.helper;

import java.io.Serializable;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

public class Range implements Serializable, Comparable<Range>
{
	private static final long	serialVersionUID	= -4692453043242311917L;

	/**
	 * Delegates to TimeRange.currentCalendar, which returns a lenient calendar.
	 */
	public static Calendar currentDate() { return TimeRange.currentCalendar(); }

	/**
	 * The caption-only constructor leaves the unit at 0 and the TimeRange null, so All and DEFAULT
	 * carry no bounds.
	 */
	public static Range All() { return new Range("de.easywe.databeans.helper.range.captionAll"); }
	/**
	 * A null or blank key falls back to the "none" caption key.
	 */
	public static Range DEFAULT(String captionKey) { return new Range(StringUtils.defaultIfBlank(captionKey,"de.easywe.databeans.helper.range.none")); }
	public static Range DEFAULT() { return DEFAULT(null); }
	public static Range TODAY() { return new Range(Calendar.DAY_OF_YEAR, 0, "de.easywe.databeans.helper.range.captionToday"); }
	public static Range YESTERDAY() { return new Range(Calendar.DAY_OF_YEAR, -1, "de.easywe.databeans.helper.range.captionYesterday"); }
	public static Range THISWEEK() { return new Range(Calendar.WEEK_OF_YEAR, 0, "de.easywe.databeans.helper.range.captionThisWeek"); }
	public static Range LASTWEEK() { return new Range(Calendar.WEEK_OF_YEAR, -1, "de.easywe.databeans.helper.range.captionLastWeek"); }

	public static Range LASTMONTH() { return new Range(Calendar.MONTH, -1, "de.easywe.databeans.helper.range.captionLastMonth"); }
	public static Range THISMONTH() { return new Range(Calendar.MONTH, 0, "de.easywe.databeans.helper.range.captionThisMonth"); }
	/**
	 * A positive distance takes TimeRange's custom forward-month branch: from now until the same
	 * moment that many months ahead. ONEMONTH, QUARTAL, SEMESTER and ANNO all work this way.
	 */
	public static Range ONEMONTH(String captionKey) { return new Range(Calendar.MONTH, 1,StringUtils.defaultIfBlank(captionKey,"de.easywe.databeans.helper.range.one.month")); }
	public static Range ONEMONTH() { return ONEMONTH(null); }

	public static Range QUARTAL(String captionKey) { return new Range(Calendar.MONTH,3, StringUtils.defaultIfBlank(captionKey,"de.easywe.databeans.helper.range.caption3Month")); }
	public static Range QUARTAL() { return QUARTAL(null); }

	/**
	 * -3 is below -2, so the backward-month branch keeps today as the end and moves the start
	 * three months back without snapping to month starts.
	 */
	public static Range LASTQUARTAL() { return new Range(Calendar.MONTH, -3, "de.easywe.databeans.helper.range.captionLast3Month"); }

	public static Range SEMESTER(String captionKey) { return new Range(Calendar.MONTH,6,StringUtils.defaultIfBlank(captionKey,"de.easywe.databeans.helper.range.six.month")); }
	public static Range SEMESTER() { return SEMESTER(null); }

	public static Range LASTSEMESTER() { return new Range(Calendar.MONTH, -6, "de.easywe.databeans.helper.range.captionLast6Month"); }

	public static Range LASTANNO() { return new Range(Calendar.MONTH, -12, "de.easywe.databeans.helper.range.captionLastYear"); }
	public static Range ANNO() { return new Range(Calendar.MONTH, 12, "de.easywe.databeans.helper.range.custom"); }

	public static Range CUSTOM(int unit,int distance, String captionKey) {return new Range(unit,distance,captionKey);}

	private long id;
	private int accountId;
	private int timeUnit;
	private int timeDistance;
	private String name;
	private String captionKey;
	private boolean selected;
	private TimeRange timeRange;

	public TimeRange getTimeRange() {
		return timeRange;
	}

	/**
	 * The name is the text after the last dot with "caption" removed. "...range.captionLastWeek"
	 * gives "LastWeek", and "...range.one.month" gives "month".
	 */
	public Range(String captionId)
	{
		this.captionKey = captionId;
		this.name = StringUtils.substringAfterLast(captionKey, ".");
		this.name = StringUtils.replace(name, "caption", "");
	}

	public Range(int unit,int distance,String captionKey)
	{
		this(captionKey);
		timeUnit = unit;
		timeDistance = distance;

		// The Calendar fields used by the factories are all positive. A unit of 0 or less leaves
		// timeRange null, and toString then prints it as "null".
		if(timeUnit > 0)
			timeRange = new TimeRange(  timeUnit,  timeDistance );
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public int getAccountId()
	{
		return accountId;
	}

	public void setAccountId(int accountId)
	{
		this.accountId = accountId;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getTimeDistance()
	{
		return timeDistance;
	}

	public void setTimeDistance(int timeAgo)
	{
		this.timeDistance = timeAgo;
	}

	public int getTimeUnit()
	{
		return timeUnit;
	}

	public void setTimeUnit(int timeUnit)
	{
		this.timeUnit = timeUnit;
	}

	public String getCaptionKey()
	{
		return captionKey;
	}

	public void setCaptionKey(String captionKey)
	{
		this.captionKey = captionKey;
	}

	@Override
	public String toString()
	{
		return timeRange + ": " + name;
	}

	/**
	 * A null other sorts before this range. Names are compared without case, so "today" and
	 * "Today" tie.
	 */
	public int compareTo(Range other)
	{
		if (other == null)
			return 1;

		return getName().compareToIgnoreCase(other.getName());
	}
}
