package de.galvimex.starface.persistence.databean.selectfilter;

import java.io.Serializable;

/**
 * A field a select filter can test (selectfield): its name and resource key, its field type, the
 * table it belongs to and its access type with that type's name.
 */
public class SelectField implements Serializable
{
	private static final long serialVersionUID = 1L;

	int id = -1;
	String name;
	String resourceKey;
	int fieldTypeId = -1;
	int tableId = -1;
	int accesTypeId = -1;
	String accessTypeName;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setResourceKey(String resourceKey) {
		this.resourceKey = resourceKey;
	}
	public void setFieldTypeId(int fieldTypeId) {
		this.fieldTypeId = fieldTypeId;
	}
	public void setTableId(int tableId) {
		this.tableId = tableId;
	}
	public void setAccesTypeId(int accesTypeId) {
		this.accesTypeId = accesTypeId;
	}
	public void setAccessTypeName(String accessTypeName) {
		this.accessTypeName = accessTypeName;
	}
}
