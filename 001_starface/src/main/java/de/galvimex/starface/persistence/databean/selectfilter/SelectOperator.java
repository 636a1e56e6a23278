package de.galvimex.starface.persistence.databean.selectfilter;

import java.io.Serializable;

/**
 * A comparison a select filter can use (selectoperator): its name and resource key, the SQL
 * operator text it stands for, and its operator type with that type's name.
 */
public class SelectOperator implements Serializable
{
	private static final long serialVersionUID = 1L;

	int id = -1;
	String name;
	String resourceKey;
	String value;
	int operatorTypeId = -1;
	String operatorTypeName;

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
	public void setValue(String value) {
		this.value = value;
	}
	public void setOperatorTypeId(int operatorTypeId) {
		this.operatorTypeId = operatorTypeId;
	}
	public void setOperatorTypeName(String operatorTypeName) {
		this.operatorTypeName = operatorTypeName;
	}
}
