/*
 * Holds a person's name fields, account ids and an ordered list of PersonData contact entries, and
 * reads typed entries back out of that list. Each lookup walks persondata in list order and
 * matches getDataDefaultId against a CATConnectorPGSQL.DataDefault id, so the first match wins.
 * setFamilyname, setVorname, setFirstname and setAll pass names through
 * StringParameter.cutInjectionChars, while setNachname and setNameSpace store them as given.
 */
package de.galvimex.starface.persistence.databean.core;

import de.galvimex.starface.beans.NameBean;
import de.galvimex.starface.helpers.StringParameter;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Personenbezogene Daten
 *
 */
public class Person implements Comparable<Person>, Serializable{
	private static final long serialVersionUID = 1L;
	
	//primitives
	protected int id;
	protected int accountid;
	protected String nachname = "";
	protected String vorname = "";
	protected String nameSpace = "";
	protected long acId;
	
	//complex types
	protected List<PersonData> persondata = new ArrayList<PersonData>();
	
	public Person() {}
	
	public Person(int id, int accountid, String nachname, String vorname) {
		setAll(id, accountid, nachname, vorname);
	}
	
	public long getAcId() {
		return acId;
	}

	public void setAcId(long acId) {
		this.acId = acId;
	}

	public int getId() {
		return id;
	}
	
	public void setId(int id){
		this.id = id;
	}
	
	public long getAccountid() {
		return accountid;
	}
	
	public void setAccountid(int accountid){
		this.accountid = accountid;
	}
	
	public String getNachname() {
		return nachname;
	}
		
	public void setNachname(String nachname){
		this.nachname = nachname;
	}
	
	public String getFamilyname() {
		return nachname;
	}
		
	public void setFamilyname(String familyname){
		this.nachname = StringParameter.cutInjectionChars(familyname);
	}
	
	public String getVorname() {
		return vorname;
	}
	
	public void setVorname(String vorname){
		this.vorname = StringParameter.cutInjectionChars(vorname);
	}
	
	public String getFirstname() {
		return vorname;
	}
	
	public void setFirstname(String firstname){
		this.vorname = StringParameter.cutInjectionChars(firstname);
	}
	
	public List<PersonData> getPersondata(){
		return persondata;
	}
	
	public void setPersondata(List<PersonData> value){
		persondata = value;
	}
	
	public int getPersondataSize(){
		return persondata.size();
	}
	
	/**
	 * A pos beyond the current size appends instead: with 3 entries, pos 5 lands at index 3. A
	 * negative pos makes the default ArrayList throw IndexOutOfBoundsException. In both branches
	 * an entry with a null value is dropped without notice.
	 */
	public void addPersondata(int pos, PersonData data){
		if(pos > persondata.size()){
			if(null != data.getValue()){
				addPersondata(data);
			}
		}else{
			if(null != data.getValue()){
				persondata.add(pos, data);
			}
		}
	}
	
	public void addPersondata(PersonData data){
		if(null != data.getValue()){
			persondata.add(data);
		}
	}
	
	public void setAll(int id, int accountid, String nachname, String vorname) {
		this.id = id;
		this.accountid = accountid;
		this.nachname = StringParameter.cutInjectionChars(nachname);
		this.vorname = StringParameter.cutInjectionChars(vorname);
	}
	
	@Override
	public String toString(){
		return id + " " + accountid + " " + nachname + " " + vorname;
	}
	
	/**
	 * Formatting is left to NameBean.getName, which receives nameSpace, surname and first name in
	 * that order.
	 */
	public String getName(){
		return NameBean.getName(nameSpace, nachname, vorname);
	}
	
	/**
	 * A null field that the check reaches throws NullPointerException instead of counting as
	 * empty.
	 */
	public boolean isNotEmpty() {
		return !vorname.isEmpty() || !nachname.isEmpty();
	}
	
	/**
	 * Returns the first PHONENUMBER value even if it is blank, and "" when there is no such entry.
	 */
	public String getPhonenumberFromPersonData() {
		for (PersonData pd : getPersondata()) {
			//TODO: Abstraktion
			if (pd.getDataDefaultId() == CATConnectorPGSQL.DataDefault.PHONENUMBER.getDbId()) {
				return pd.getValue();	
			}
		}
		return "";
	}
	
	/**
	 * List order, not type, decides the result: for [MOBILENUMBER "0170", PHONENUMBER "040"] it
	 * returns "0170". Blank values are skipped, and null, not "", comes back when nothing matches.
	 */
	public String getCallnumberFromPersonData() {
		for (PersonData data : getPersondata()) {
			if(data.getDataDefaultId() == CATConnectorPGSQL.DataDefault.PHONENUMBER.getDbId()){
				if(StringUtils.isNotBlank(data.getValue())){
					return data.getValue();
				}
			}else if(data.getDataDefaultId() == CATConnectorPGSQL.DataDefault.PRIVATENUMBER.getDbId()){
				if(StringUtils.isNotBlank(data.getValue())){
					return data.getValue();
				}
			}else if(data.getDataDefaultId() == CATConnectorPGSQL.DataDefault.MOBILENUMBER.getDbId()){
				if(StringUtils.isNotBlank(data.getValue())){
					return data.getValue();
				}
			}
		}
		return null;
	}
	
	/**
	 * Works the same way as getEntryFromPersonData(DataDefault.EMAIL).
	 */
	public String getEmailFromPersonData(){
		for(PersonData pd : getPersondata()){
			if(pd.getDataDefaultId() == CATConnectorPGSQL.DataDefault.EMAIL.getDbId()){
				return pd.getValue();
			}
		}
		return "";
	}
	
	/*----
	 * compares nachname, then vorname and nameSpace, ignoring case;
	 * if no nachname is set for either person an illegal argument ex is thrown
	 * ----*/
	@Override
	public int compareTo(Person other){
		if(this.nachname != null && other.nachname != null){
			int diff = this.nachname.compareToIgnoreCase(other.nachname);
			if(diff == 0 && this.vorname != null && other.vorname != null){
				diff = this.vorname.compareToIgnoreCase(other.vorname);
			}
			if(diff == 0 && this.nameSpace != null && other.nameSpace != null){
				diff = this.nameSpace.compareToIgnoreCase(other.nameSpace);
			}
			return diff;
		}else{
			throw new IllegalArgumentException("Property nachname has not been set for this Person!");
		}
	}
	
	/**
	 * Returns "" when nothing matches; a null dataDefault throws only once the list has at least
	 * one entry.
	 */
	public String getEntryFromPersonData(CATConnectorPGSQL.DataDefault dataDefault){
		for(PersonData pd : getPersondata()){
			if(pd.getDataDefaultId() == dataDefault.getDbId()){
				return pd.getValue();
			}
		}
		return "";
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (accountid ^ (accountid >>> 32));
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + ((nachname == null) ? 0 : nachname.hashCode());
		result = prime * result + ((nameSpace == null) ? 0 : nameSpace.hashCode());
		result = prime * result + ((vorname == null) ? 0 : vorname.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Person))
			return false;
		Person other = (Person) obj;
		if (accountid != other.accountid)
			return false;
		if (id != other.id)
			return false;
		if (nachname == null) {
			if (other.nachname != null)
				return false;
		} else if (!nachname.equals(other.nachname))
			return false;
		if (nameSpace == null) {
			if (other.nameSpace != null)
				return false;
		} else if (!nameSpace.equals(other.nameSpace))
			return false;
		if (vorname == null) {
			if (other.vorname != null)
				return false;
		} else if (!vorname.equals(other.vorname))
			return false;
		return true;
	}
			
}
