/*
 * Serialisable record of one phone number with its owner, line and call service, plus helpers that
 * format the number with prefixes. numberType is a plain int compared against
 * CATConnectorPGSQL.TelephoneNumberType.EXTERNAL.getDbId(); only numbers of that type get
 * prefixes, and every other case returns extension unchanged. equals and hashCode cover all
 * fourteen data fields, and equals requires exactly the same class.
 */
package de.galvimex.starface.persistence.databean.core;

import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class PhoneNumberInfoBean implements Serializable {

	private static final long serialVersionUID = -6888047256860127050L;

	/**
	 * These ids and types stay 0 when the no-argument constructor is used.
	 */
	private int     numberID, numberType, ownerID, ownerType;
	private String  extension;	/* Rufnummer ohne Vorwahl und Ländervorwahl */
	/**
	 * exitCode and both prefixes start as null, unlike the name fields, which start as ""; the
	 * formatting methods treat null and "" alike through StringUtils.isNotEmpty.
	 */
	private String  exitCode;
	private String  nationalPrefix, localPrefix;
	private String  ownerName = "", individualID = "";
	private int     lineID;
	private String  lineName = "";
	private int     serviceId;
	private String  servicename = "";

	/*----
	 * Constructors
	 ---*/
	public PhoneNumberInfoBean() {}

	/**
	 * Sets only the number and owner identity; owner name, line, service and prefixes keep their
	 * defaults until their setters run.
	 */
	public PhoneNumberInfoBean(int number_id, int number_type, String extension, int owner_id, int owner_type) {
		this.numberID  = number_id;
		this.numberType  = number_type;
		this.extension = extension;
		this.ownerID   = owner_id;
		this.ownerType = owner_type;
	}

	/*----
	 * getter/setter
	 ----*/
	public int getNumberID() {
		return numberID;
	}
	public void setNumberID(int numberID) {
		this.numberID = numberID;
	}

	public int getNumberType() {
		return numberType;
	}
	public void setNumberType(int number_type) {
		this.numberType = number_type;
	}

	public String getExtension() {
		return extension;
	}
	public void setExtension(String extension) {
		this.extension = extension;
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

	public int getOwnerID() {
		return ownerID;
	}
	public void setOwnerID(int owner_id) {
		this.ownerID = owner_id;
	}

	public int getOwnerType() {
		return ownerType;
	}
	public void setOwnerType(int owner_type) {
		this.ownerType = owner_type;
	}

	public String getOwnerName() {
		return ownerName;
	}
	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getIndividualID() {
		return individualID;
	}

	public void setIndividualID(String individualID) {
		this.individualID = individualID;
	}

	public int getLineID() {
		return lineID;
	}
	public void setLineID(int lineID) {
		this.lineID = lineID;
	}

	public String getLineName() {
		return lineName;
	}
	public void setLineName(String lineName) {
		this.lineName = lineName;
	}

	public int getServiceId() {
		return serviceId;
	}
	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}
	
	public String getServiceName() {
		return servicename;
	}
	public void setServiceName(String servicename) {
		this.servicename = servicename;
	}

	/**
	 * Wenn eine Vorwahl vorhanden ist wird die Nummer um diese erweitert
	 * @return PhoneNumber mit angehängter Vorwahl
	 */
	public String getPhoneNumberWithLocalPrefix() {
		// For an EXTERNAL number with localPrefix "40" and extension "1234" this returns "40
		// 1234"; an empty or null prefix or extension returns extension as it is.
		if (getNumberType() == CATConnectorPGSQL.TelephoneNumberType.EXTERNAL.getDbId() &&
				StringUtils.isNotEmpty(localPrefix) && 
				StringUtils.isNotEmpty(extension)) {
			return localPrefix + " " + extension;
		}
		return extension;
	}

	/**
	 * Wenn Landespräfix und Vorwahl vorhanden sind wird die Nummer um diese erweitert
	 * @return PhoneNumber nach format +49 0407 1234
	 */
	public String getPhoneNumberWithNationalPrefix() {
		// The national prefix is added even when no local prefix is set: national "49", local null
		// and extension "1234" give "+49 1234". Without a national prefix, extension comes back
		// bare and any local prefix is dropped.
		if (getNumberType() == CATConnectorPGSQL.TelephoneNumberType.EXTERNAL.getDbId()) {
			String phoneNumberWithLocalPrefix = getPhoneNumberWithLocalPrefix();
			if (StringUtils.isNotEmpty(nationalPrefix) && StringUtils.isNotEmpty(phoneNumberWithLocalPrefix)) {
				/*----
				 * The number is externally routed
				 ----*/
				return "+" + nationalPrefix + " " + phoneNumberWithLocalPrefix;
			}
		}
		
		return extension;
	}

	/**
	 * exitCode is stored, compared and printed, but neither formatting method uses it.
	 */
	public String getExitCode() {
		return exitCode;
	}
	public void setExitCode(String exitCode) {
		this.exitCode=exitCode;
	}
	
	
	/*----
	 * Equals, HashCode and toString
	 ----*/
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Because getClass is compared, a subclass instance never equals a plain
		// PhoneNumberInfoBean, even when all fields match.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		PhoneNumberInfoBean that = (PhoneNumberInfoBean) obj;
		// Objects.equals boxes the int getters and compares them by value; String fields that are
		// null on both sides still count as a match.
		return Objects.equals(getNumberID(), that.getNumberID()) &&
				Objects.equals(getNumberType(), that.getNumberType()) &&
				Objects.equals(getExtension(), that.getExtension()) &&
				Objects.equals(getNationalPrefix(), that.getNationalPrefix()) &&
				Objects.equals(getLocalPrefix(), that.getLocalPrefix()) &&
				Objects.equals(getOwnerID(), that.getOwnerID()) &&
				Objects.equals(getOwnerType(), that.getOwnerType()) &&
				Objects.equals(getOwnerName(), that.getOwnerName()) &&
				Objects.equals(getIndividualID(), that.getIndividualID()) &&
				Objects.equals(getLineID(), that.getLineID()) &&
				Objects.equals(getLineName(), that.getLineName()) &&
				Objects.equals(getServiceId(), that.getServiceId()) &&
				Objects.equals(getServiceName(), that.getServiceName()) &&
				Objects.equals(getExitCode(), that.getExitCode())
		;
	}

	@Override
	public int hashCode() {

		// Hashes the same fourteen values that equals compares, so equal beans get equal hashes.
		return Objects.hash(
				getNumberID(), getNumberType(), getExtension(), getNationalPrefix(), getLocalPrefix(),
				getOwnerID(), getOwnerType(), getOwnerName(), getIndividualID(),
				getLineID(), getLineName(), getServiceId(), getServiceName(), getExitCode());
	}

	@Override
	public String toString() {
		
		// Leaves out numberID, ownerID, individualID, lineID, lineName, serviceId and servicename,
		// so two different beans can print the same text.
		return "PhoneNumberInfoBean[ numberType='" + getNumberType()  + 
				"', ownerName='" + getOwnerName() + 
				"', ownerType='" + getOwnerType() + 
				"', extension='" + getExtension() + 
				"', exitCode='" + getExitCode() +
				"', nationalPrefix='" + getNationalPrefix() +
				"', localPrefix='" + getLocalPrefix() +
				"]";
	}
	
}// class
