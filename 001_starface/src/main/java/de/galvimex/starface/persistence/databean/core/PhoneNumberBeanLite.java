/*
 * Stores a telephone number with its type, id, name, number block and dialling prefixes, and
 * formats it with those prefixes. The three getPhoneNumberWith methods add prefixes only for
 * EXTERNAL numbers and otherwise return the bare number or null. equals and hashCode use id, type,
 * phoneNumber, name, generated and numberblockid and leave the prefix fields out, so numbers that
 * differ only in their prefixes are equal.
 */
package de.galvimex.starface.persistence.databean.core;

import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PhoneNumberBeanLite implements Serializable{
	private static final long serialVersionUID = 3976733675092129331L;
	
	/**
	 * id and numberblockid start at -1 unless they are set.
	 */
	private int id = -1;
	private CATConnectorPGSQL.TelephoneNumberType type;
	private String phoneNumber;
	private String name;
	private boolean generated;
	private int numberblockid = -1;
	/**
	 * The three prefix fields start as "" rather than null.
	 */
	private String exitCode = "";
	private String nationalPrefix = "";
	private String localPrefix = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public PhoneNumberBeanLite(int id) {
		this.id = id;
	}
	public PhoneNumberBeanLite() {}

	public String getPhoneNumber(){
		return phoneNumber;
	}

	public void  setPhoneNumber(String phoneNumber){
		this.phoneNumber = phoneNumber;
	}
	
	/**
	 * Fluent variant of setPhoneNumber that returns this so calls can be chained.
	 */
	public PhoneNumberBeanLite phoneNumber(String number) {
		this.phoneNumber = number;
		return this;
	}
	
	/**
	 * Es wird die Vorwahl, aber keine Landes-Vorwahl in die Nummer eingefügt.
	 * @return Nummer mit Vorwahl aber ohne Ländervorwahl
	 */
	public String getPhoneNumberWithLocalPrefix() {
		if (getType() == CATConnectorPGSQL.TelephoneNumberType.EXTERNAL) {
			String extPhoneNumber = getPhoneNumber();
			if (StringUtils.isNotEmpty(localPrefix) && StringUtils.isNotEmpty(extPhoneNumber)) {
				return localPrefix + " " + extPhoneNumber;
			}
		}
		return getPhoneNumber();
	}

	/**
	 * Builds on getPhoneNumberWithLocalPrefix: national "49", local "40" and number "1234" give
	 * "+49 40 1234"; with local empty the result is "+49 1234"; with national empty it returns the
	 * bare number, not the local form.
	 */
	public String getPhoneNumberWithNationalPrefix() {
		if (getType() == CATConnectorPGSQL.TelephoneNumberType.EXTERNAL) {
			String phoneNumberWithLocalPrefix = getPhoneNumberWithLocalPrefix();
			if (StringUtils.isNotEmpty(nationalPrefix) && StringUtils.isNotEmpty(phoneNumberWithLocalPrefix)) {
				return "+" + nationalPrefix + " " + phoneNumberWithLocalPrefix;
			}
		}
		
		return getPhoneNumber();
	}
	
	/**
	 * Externe Nummer mit Exit-Code, Landes-Vorwahl und Vorwahl, sonst null
	 * @return telefonnummer
	 */
	public String getPhoneNumberWithExitCodePrefix() {
		
		// Parts are joined without separators, e.g. exit code "00", national "49", local "40" and
		// number "1234" give "0049401234"; exitCode only has to be non-empty, the other parts must
		// be non-blank.
		if (getType() == CATConnectorPGSQL.TelephoneNumberType.EXTERNAL) {
			if( StringUtils.isNotEmpty(exitCode)
					&& StringUtils.isNotBlank(nationalPrefix)
					&& StringUtils.isNotBlank(localPrefix)
					&& StringUtils.isNotBlank(phoneNumber)
			) {
				return exitCode + nationalPrefix + localPrefix + phoneNumber;
			}
		}
		return null;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The instanceof check lets a subclass instance equal a plain PhoneNumberBeanLite when the
		// compared fields match.
		if (!(o instanceof PhoneNumberBeanLite)) return false;
		PhoneNumberBeanLite that = (PhoneNumberBeanLite) o;
		return new EqualsBuilder()
				.append(id, that.id)
				.append(generated, that.generated)
				.append(numberblockid, that.numberblockid)
				.append(type, that.type)
				.append(phoneNumber, that.phoneNumber)
				.append(name, that.name)
				.isEquals();
	}

	@Override
	public int hashCode() {
		// Appends the same six fields that equals compares, so equal objects get equal hashes.
		return new HashCodeBuilder()
				.append(id)
				.append(type)
				.append(phoneNumber)
				.append(name)
				.append(generated)
				.append(numberblockid)
				.toHashCode();
	}

	public CATConnectorPGSQL.TelephoneNumberType getType() {
		return type;
	}

	public void setType(CATConnectorPGSQL.TelephoneNumberType type) {
		this.type = type;
	}

	public int getNumberblockid() {
		return numberblockid;
	}

	public void setNumberblockid(int numberblockid) {
		this.numberblockid = numberblockid;
	}

	public boolean isGenerated() {
		return generated;
	}

	public void setGenerated(boolean generated) {
		this.generated = generated;
	}

	@Override
	public String toString() {
		return "Num: " + this.phoneNumber + " Type: " + this.type + " isNew: " + this.generated;
	}

	public String getNationalPrefix() {
		return nationalPrefix;
	}

	public void setNationalPrefix(String nationalPrefix) {
		this.nationalPrefix = nationalPrefix;
	}

	public String getLocalPrefix() {
		return localPrefix;
	}

	public void setLocalPrefix(String localPrefix) {
		this.localPrefix = localPrefix;
	}

	public String getExitCode() {
		return exitCode;
	}

	public void setExitCode(String exitCode) {
		this.exitCode = exitCode;
	}

}
