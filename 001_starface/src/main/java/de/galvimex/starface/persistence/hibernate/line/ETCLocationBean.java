package de.galvimex.starface.persistence.hibernate.line;

import java.io.Serializable;

/**
 * An emergency location (row of etclocation). Locations that are not editable are kept when the
 * emergency configuration is saved anew.
 */
public class ETCLocationBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer id;
	private String name;
	private boolean editable;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}
}
