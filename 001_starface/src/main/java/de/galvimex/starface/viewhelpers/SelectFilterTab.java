package de.galvimex.starface.viewhelpers;

import de.galvimex.starface.persistence.databean.selectfilter.SelectFilter;

import lombok.Getter;

/**
 * A tab of a list view that shows the rows of one select filter.
 */
@Getter
public class SelectFilterTab {

	private final SelectFilter selectFilter;

	public SelectFilterTab(SelectFilter selectFilter) {
		this.selectFilter = selectFilter;
	}
}
