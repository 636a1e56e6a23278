package de.galvimex.starface.viewhelpers;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * The tabs of a view, in the order they were added: the select filter tabs of a list view, or the
 * {@link de.galvimex.starface.viewhelpers.tabs.TabList tabs of a form}.
 */
@Getter
public class TabList<T> {

	private final List<T> tabs = new ArrayList<>();

	public void addTab(T tab) {
		tabs.add(tab);
	}
}
