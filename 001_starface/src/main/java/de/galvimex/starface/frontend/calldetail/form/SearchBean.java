package de.galvimex.starface.frontend.calldetail.form;

import de.galvimex.starface.persistence.helper.TimeRange;

import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * Criteria of a fax list search: owner account, folder, groups, direction, period, order and page.
 */
@Getter
@Setter
public class SearchBean {

	/**
	 * A null direction takes calls of both directions.
	 */
	public enum Direction {
		incoming, outgoing
	}

	private int accountId;
	private int folder;
	private Set<Integer> groupMembership;
	@Getter(AccessLevel.NONE)
	private boolean includeNonGroupItems;
	private Direction callDirection;
	private TimeRange timeRange;
	private String orderColumn;
	private boolean orderAsc;
	private int startIndex;
	private int pageSize;

	public boolean getIncludeNonGroupItems() {
		return includeNonGroupItems;
	}
}
