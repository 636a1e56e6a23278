package de.galvimex.starface.viewhelpers;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * The select filter tabs of a list view, in the order they were added.
 */
@Getter
public class TabList {

	private final List<SelectFilterTab> tabs = new ArrayList<>();

	public void addTab(SelectFilterTab tab) {
		tabs.add(tab);
	}
}
