package de.galvimex.starface.viewhelpers.tabs;

import lombok.Getter;
import lombok.Setter;

/**
 * The tabs of a form with the id of the active one. A tab switch posts the id to {@code url}, into
 * {@code activeTabId}.
 */
@Getter
public class TabList extends de.galvimex.starface.viewhelpers.TabList<Tab> {

	private final String url;
	@Setter
	private int activeTabId = 1;

	public TabList(String url) {
		this.url = url;
	}

	/**
	 * @return the tab with the active id, or null
	 */
	public Tab getActiveTab() {
		return getTabs().stream().filter(tab -> tab.getId() == activeTabId).findFirst().orElse(null);
	}
}
