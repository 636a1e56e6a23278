/*
 * Holds one contact entry of a Person: a display name, a string value, the layout ints pos, block
 * and grouping, an account type id, a format string, a callable flag, and dataDefaultId, the key
 * that Person's lookups match against CATConnectorPGSQL.DataDefault ids.
 */
package de.galvimex.starface.persistence.databean.core;

import de.galvimex.starface.helpers.StringParameter;

import java.io.Serializable;

/**
 * Kontaktdetails
 *
 */
public class PersonData implements Serializable {
	private static final long serialVersionUID = 1L;
	
	//primitives
	protected String name = "";
	/**
	 * Person.addPersondata discards entries whose value is null; the default constructor sets it
	 * to "", but the two-argument constructor stores whatever it is given.
	 */
	protected String value;
	protected int pos;
	protected int block;
	protected int grouping;
	protected int accounttypeid;
	private int dataDefaultId;
	protected String format;
	protected int callable;
	
	//constructors
	public PersonData() {
		value = "";
		pos = 0;
		block = 0;
		grouping = 0;
		accounttypeid = 0;
		dataDefaultId = 0;
		format = "";
		callable = 0;
	}
	
	/**
	 * name stays "", and format stays null and callable 0 because they are not assigned here.
	 */
	public PersonData(int dataDefaultId, String value) {
		this.value = value;
		pos = 0;
		block = 0;
		grouping = 0;
		accounttypeid = 0;
		this.dataDefaultId = dataDefaultId;
	}

	//getters/setters
	/**
	 * Der Name des Kontakteintrags
	 * @return Name
	 */
	public String getName() {
		return name;
	}

	public void setName(String value){
		name = StringParameter.cutInjectionChars(value);
	}
	
	/**
	 * Der Wert des Kontakteintrags
	 * @return Wert
	 */
	public String getValue() {
		return value;
	}
	
	public void setValue(String value){
		this.value = value;
	}
	
	public int getPos() {
		return pos;
	}
	
	public void setPos(int value){
		pos = value;
	}
	
	public int getBlock() {
		return block;
	}
	
	public void setBlock(int value){
		block = value;
	}
	
	public int getGrouping() {
		return grouping;
	}
	
	public void setGrouping(int value){
		grouping = value;
	}
	
	public int getAccounttypeid() {
		return accounttypeid;
	}
	
	public void setAccounttypeid(int value){
		accounttypeid = value;
	}
	
	public String getFormat() {
		return format;
	}
	
	public void setFormat(String value){
		format = value;
	}
	
	public int getCallable() {
		return callable;
	}
	
	/**
	 * Liefert true, wenn der Eintrag als Rufnummer angerufen werden kann (callable == 1). Ansonsten false.
	 * @return true wenn der Eintrag anrufbar ist, sonst false
	 */
	public boolean isCallable() {
		// Any value other than exactly 1, such as 2 or -1, reads as not callable.
		return callable == 1 ? true : false;
	}
	
	public void setCallable(int value){
		callable = value;
	}
	
	/**
	 * Sets every field except dataDefaultId, which keeps its previous value, and stores name
	 * directly without the cutInjectionChars step that setName applies.
	 */
	public void setAll(String name, String value, int pos, int block, int grouping,
			int accounttypeid, String format, int callable){
		this.name = name;
		this.value = value;
		this.pos = pos;
		this.block = block;
		this.grouping = grouping;
		this.accounttypeid = accounttypeid;
		this.format = format;
		this.callable = callable;
	}
	
	@Override
	public String toString(){
		return name + " " + value + " " + pos + " " + block + " " + grouping
				+ " " + accounttypeid + " " + format + " " + callable;
	}

	public int getDataDefaultId() {
		return dataDefaultId;
	}

	public void setDataDefaultId(int dataDefaultId) {
		this.dataDefaultId = dataDefaultId;
	}
}
