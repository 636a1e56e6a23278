/*
 * Holds one fax journal entry as a mutable bean of plain getters and setters. It is not
 * Serializable and has no equals, hashCode or toString of its own. The Strings default to empty,
 * successfull and incoming default to true, myAccountid defaults to 0, and starttime starts null.
 * The local-name field is reached through getName and setName.
 */
package de.galvimex.starface.persistence.databean.core;

import java.sql.Timestamp;

/**
 * All information collected by StarFace about one single Fax receive or send.
 *
 */
public class FaxJournalEntry {

	private long faxid;
	/**
	 * The only reference field that starts null; callers must set it before using it.
	 */
	private Timestamp starttime;
	private int pages;
	private int totpages;
	private boolean successfull = true;
	private String errorcode = "";
	private int totdials;
	private int tottries;
	private int durationSeconds;
	private boolean incoming = true;
	/**
	 * A boxed Integer, so setMyAccountid(null) is accepted and kept. A caller that unboxes the
	 * getter's result would then get a NullPointerException.
	 */
	private Integer myAccountid = 0;
	private String theirNumber = "";
	private String ourNumber = "";
	/**
	 * Exposed only through setName and getName, not through accessors named after the field.
	 */
	private String localName = "";
	private String remoteName = "";
	private String fileName = "";

	public long getFaxid() {
		return faxid;
	}

	public void setFaxid(long faxid) {
		this.faxid = faxid;
	}

	public Timestamp getStarttime() {
		return starttime;
	}

	public void setStarttime(Timestamp starttime) {
		this.starttime = starttime;
	}

	public int getPages() {
		return pages;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}

	public int getTotpages() {
		return totpages;
	}

	public void setTotpages(int totpages) {
		this.totpages = totpages;
	}

	public boolean isSuccessfull() {
		return successfull;
	}

	public void setSuccessfull(boolean successfull) {
		this.successfull = successfull;
	}

	public String getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(String errorcode) {
		this.errorcode = errorcode;
	}

	public int getTotdials() {
		return totdials;
	}

	public void setTotdials(int totdials) {
		this.totdials = totdials;
	}

	public int getTottries() {
		return tottries;
	}

	public void setTottries(int tottries) {
		this.tottries = tottries;
	}

	public int getDurationSeconds() {
		return durationSeconds;
	}

	/**
	 * Stores a whole number of seconds; the parameter name differs from the field name.
	 */
	public void setDurationSeconds(int seconds) {
		this.durationSeconds = seconds;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}

	public Integer getMyAccountid() {
		return myAccountid;
	}

	public void setMyAccountid(Integer myAccountid) {
		this.myAccountid = myAccountid;
	}

	public String getTheirNumber() {
		return theirNumber;
	}

	public void setTheirNumber(String theirNumber) {
		this.theirNumber = theirNumber;
	}

	public void setOurNumber(String ourNumber) {
		this.ourNumber = ourNumber;
	}

	public String getOurNumber() {
		return ourNumber;
	}

	public void setName(String name) {
		this.localName = name;
	}

	public String getName() {
		return localName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setRemoteName(String remoteName) {
		this.remoteName = remoteName;
	}

	public String getRemoteName() {
		return remoteName;
	}

}
