/*
 * Serializable holder for one filter condition. It links an operator, a function and a field by id
 * to a text value. It also carries a table id and a variable name/value pair. It has plain getters
 * and setters and no validation.
 */
package de.galvimex.starface.persistence.databean.selectfilter;

import java.io.Serializable;

public class SelectCondition implements Serializable 
{
	private static final long serialVersionUID = -3049852458064173039L;

	// SelectCondition
    int id = -1;
    /**
     * Each id starts at -1, which a caller can test to tell that no setter has assigned it yet.
     */
    int selectOperatorId = -1;
    int selectFunctionId = -1;
    int selectFieldId = -1;
    
    /**
     * The comparison value is kept as text whatever the referenced field's type is, and it stays
     * null until set.
     */
    String value;
    
    // Kontrollvariable
    int tableId = -1;
    String VariableName;
    String VariableValue;
    
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getSelectFunctionId() {
		return selectFunctionId;
	}
	public void setSelectFunctionId(int selectFunctionId) {
		this.selectFunctionId = selectFunctionId;
	}
	public int getSelectOperatorId() {
		return selectOperatorId;
	}
	public void setSelectOperatorId(int selectOperatorId) {
		this.selectOperatorId = selectOperatorId;
	}
	public int getSelectFieldId() {
		return selectFieldId;
	}
	public void setSelectFieldId(int selectFieldId) {
		this.selectFieldId = selectFieldId;
	}
	public int getTableId() {
		return tableId;
	}
	public void setTableId(int tableId) {
		this.tableId = tableId;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getVariableName() {
		return VariableName;
	}
	public void setVariableName(String variableName) {
		// The field's name starts with a capital letter, so it differs from the parameter only by
		// case and needs no this.
		VariableName = variableName;
	}
	public String getVariableValue() {
		return VariableValue;
	}
	public void setVariableValue(String variableValue) {
		VariableValue = variableValue;
	}
    
    
	
}
