/*
 * Builds the fixed list of nine preset ranges for one account and tracks which one is selected.
 * The ranges are numbered 1 to 9 in insertion order. Callers select a range by id and read back
 * either its id or the range itself.
 */
package de.galvimex.starface.persistence.helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RangeList implements Serializable
{
	private static final long serialVersionUID = -8535311688422797043L;

	/**
	 * Id 2 is the second range added, TODAY, which starts out selected.
	 */
	public static final int ACTIVE_RANGE_ID = 2;
	private List<Range> rangeList = new ArrayList<Range>();

	private int accountId = -1;

	public RangeList()
	{
		init();
	}

	public RangeList(int accountId)
	{
		this.accountId = accountId;
		init();
	}

	private void init()
	{
		rangeList.clear();
		addRange(Range.All());
		addRange(Range.TODAY());
		addRange(Range.YESTERDAY());
		addRange(Range.THISWEEK());
		addRange(Range.LASTWEEK());

		addRange(Range.THISMONTH());
		addRange(Range.LASTMONTH());
		addRange(Range.LASTQUARTAL());
		addRange(Range.LASTSEMESTER());
	}

	public List<Range> getRangeList()
	{
		return rangeList;
	}

	private void addRange(Range range)
	{
		rangeList.add(range);
		// The id is the list size after adding, so ids start at 1 and follow the order used in
		// init.
		range.setId(rangeList.size());
		range.setAccountId(accountId);
		range.setSelected(range.getId() == ACTIVE_RANGE_ID);
	}

	/**
	 * Scans the list in order and returns null when no range has the id.
	 */
	public Range getRangeForId(int rangeId) {

		if(rangeList != null)
		{
			for (Range element : rangeList)
			{
				if (element.getId() == rangeId)
					return element;
			}
		}

		return null;
	}

	/**
	 * An id with no match clears every selection, after which getActiveRange returns -1 and
	 * getSelectedRange returns null.
	 */
	public void setActiveRange(int activeRangeId)
	{
		for (Range element : rangeList)
		{
			element.setSelected(element.getId() == activeRangeId);
		}
	}

	public int getActiveRange()
	{
		for (Range element : rangeList)
		{
			if (element.isSelected())
				return (int)element.getId();
		}

		return -1;
	}

	public Range getSelectedRange()
	{
		for (Range element : rangeList)
		{
			if (element.isSelected())
				return element;
		}

		return null;
	}
}
