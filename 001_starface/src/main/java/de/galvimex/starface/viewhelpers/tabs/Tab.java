package de.galvimex.starface.viewhelpers.tabs;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * One tab of a {@link TabList}: its id, the caption (a resource key or a text), and what it shows,
 * an URL or a view name ({@code tilesDefName}). Tabs are equal when their ids are.
 */
@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Tab implements Serializable {

	private static final long serialVersionUID = 1L;

	@EqualsAndHashCode.Include
	private final int id;
	private String name;
	private String captionKey;
	private String caption;
	private String url;
	private String tilesDefName;

	public Tab(int id) {
		this.id = id;
	}
}
