/*
 * Serializable node of a filter-macro tree. A macro has a name, owning account, macro type and
 * access type. It may hold one condition plus an operator id and up to two child macros. Each link
 * is stored twice, as an int id and as an object reference. The setters set each one
 * independently, so the caller must keep them consistent.
 */
package de.galvimex.starface.persistence.databean.selectfilter;

import java.io.Serializable;

public class SelectMacro implements Serializable
{
	private static final long serialVersionUID = 845423130584895811L;

	/**
	 * Every int id defaults to -1, meaning it has not been set yet.
	 */
	int id = -1;
	int accountId = -1;
	String name;
	String resourceKey;
	
	int macroTypeId = -1;
	String macroTypeName;
	
	int accessTypeId = -1;
	String accessTypeName;
	
	// MacroType Condition
	int selectConditionId = -1;
	/**
	 * The condition object is separate from selectConditionId, so setting one leaves the other
	 * unchanged.
	 */
	SelectCondition selectCondition;
	
	// Operator
	int selectOperatorId = -1;
	
	// MacroType ZEUG
	int selectMacroId1 = -1;
	/**
	 * A child macro reference. Because children are SelectMacro objects too, macros can nest to
	 * any depth.
	 */
	SelectMacro selectMacro1;
	
	/**
	 * The second child reference, paired with selectMacroId2 in the same way as the first.
	 */
	int selectMacroId2 = -1;
	SelectMacro selectMacro2;
	
	/**
	 * The target table id starts unset, matching the table ids in SelectCondition and
	 * SelectFilter.
	 */
	int tableId = -1;
	
	/**
	 * Variable name and value, stored as plain strings like the matching pair in SelectCondition.
	 */
	String VariableName;
	String VariableValue;

	
	
	
	public int getAccessTypeId() {
		return accessTypeId;
	}
	/**
	 * There is no validation here, and any int is accepted, including -1.
	 */
	public void setAccessTypeId(int accessTypeId) {
		this.accessTypeId = accessTypeId;
	}
	public String getAccessTypeName() {
		return accessTypeName;
	}
	public void setAccessTypeName(String accessTypeName) {
		this.accessTypeName = accessTypeName;
	}
	public int getAccountId() {
		return accountId;
	}
	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getMacroTypeId() {
		return macroTypeId;
	}
	public void setMacroTypeId(int macroTypeId) {
		this.macroTypeId = macroTypeId;
	}
	public String getMacroTypeName() {
		return macroTypeName;
	}
	public void setMacroTypeName(String macroTypeName) {
		this.macroTypeName = macroTypeName;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getResourceKey() {
		return resourceKey;
	}
	public void setResourceKey(String resourceKey) {
		this.resourceKey = resourceKey;
	}
	public SelectCondition getSelectCondition() {
		return selectCondition;
	}
	public void setSelectCondition(SelectCondition selectCondition) {
		this.selectCondition = selectCondition;
	}
	public int getSelectConditionId() {
		return selectConditionId;
	}
	public void setSelectConditionId(int selectConditionId) {
		this.selectConditionId = selectConditionId;
	}
	public SelectMacro getSelectMacro1() {
		return selectMacro1;
	}
	public void setSelectMacro1(SelectMacro selectMacro1) {
		this.selectMacro1 = selectMacro1;
	}
	public SelectMacro getSelectMacro2() {
		return selectMacro2;
	}
	public void setSelectMacro2(SelectMacro selectMacro2) {
		this.selectMacro2 = selectMacro2;
	}
	public int getSelectMacroId1() {
		return selectMacroId1;
	}
	public void setSelectMacroId1(int selectMacroId1) {
		this.selectMacroId1 = selectMacroId1;
	}
	public int getSelectMacroId2() {
		return selectMacroId2;
	}
	public void setSelectMacroId2(int selectMacroId2) {
		this.selectMacroId2 = selectMacroId2;
	}
	public int getSelectOperatorId() {
		return selectOperatorId;
	}
	public void setSelectOperatorId(int selectOperatorId) {
		this.selectOperatorId = selectOperatorId;
	}
	public int getTableId() {
		return tableId;
	}
	public void setTableId(int tableId) {
		this.tableId = tableId;
	}
	public String getVariableName() {
		return VariableName;
	}
	public void setVariableName(String variableName) {
		VariableName = variableName;
	}
	public String getVariableValue() {
		return VariableValue;
	}
	public void setVariableValue(String variableValue) {
		VariableValue = variableValue;
	}
	
	
	
	
	
}
