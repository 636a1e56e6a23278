package de.galvimex.starface.persistence.databean.config.routing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A time frame of a routing rule (timeframe) or of a mobile routing (telephonemobileroutingtimeframe):
 * begin and end as stored in tfbegin/tfend, the week days it applies to and, for routing rules, the
 * lines to use. equals and hashCode cover every field.
 */
public class TimeFrame implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int id = -1;
	private int lcrId = -1;
	private int timeBegin;
	private int timeEnd;
	/**
	 * An EnumSet, so the days iterate from SUNDAY to SATURDAY.
	 */
	private Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
	private List<Line> lines = new ArrayList<>();

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setLcrId(int lcrId)
	{
		this.lcrId = lcrId;
	}

	public int getTimeBegin()
	{
		return timeBegin;
	}

	public void setTimeBegin(int timeBegin)
	{
		this.timeBegin = timeBegin;
	}

	public int getTimeEnd()
	{
		return timeEnd;
	}

	public void setTimeEnd(int timeEnd)
	{
		this.timeEnd = timeEnd;
	}

	/**
	 * The live set; callers add to it.
	 */
	public Set<DayOfWeek> getDays()
	{
		return days;
	}

	/**
	 * The live list; callers add to it.
	 */
	public List<Line> getLines()
	{
		return lines;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}
		TimeFrame t = (TimeFrame) o;
		return id == t.id && lcrId == t.lcrId && timeBegin == t.timeBegin && timeEnd == t.timeEnd
				&& days.equals(t.days) && lines.equals(t.lines);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(id, lcrId, timeBegin, timeEnd, days, lines);
	}
}
