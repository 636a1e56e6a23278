/*
 * Holds one fax record's fields as a serializable bean with plain getters and setters. The String
 * fields start as empty strings, folder starts at 1 and successfull starts true; the other numbers
 * start at 0. clone builds a fresh instance and copies each field through its setter. There is no
 * equals or hashCode, so two beans compare by identity.
 */
package de.galvimex.starface.persistence.databean.core;

import java.io.Serializable;

public class FaxDataBean implements Serializable, Cloneable {

	private static final long serialVersionUID = -7835843014070049694L;

	private int id;
	/**
	 * The empty-string defaults mean a new bean returns no null for these fields until a setter is
	 * passed null.
	 */
	private String date = "";
	private String time = "";
	private String file = "";
	private int cdr;
	private int baut;
	private int resolution;
	private String remoteStationId = "";
	private int folder = 1;
	private int pagecount;
	private int totpages;
	private boolean successfull = true;
	private String errorcode = "";
	private int totdials;
	private int tottries;
	private long hylaJobId;

    public long getHylaJobId() {
        return hylaJobId;
    }

    public void setHylaJobId(long hylaJobId) {
        this.hylaJobId = hylaJobId;
    }

    /**
     * Like the other accessors marked final, this getter cannot be overridden, and clone depends
     * on these setters.
     */
    public final int getCdr() {
		return cdr;
	}

	public final void setCdr(int cdr) {
		this.cdr = cdr;
	}

	public final String getDate() {
		return date;
	}

	public final void setDate(String date) {
		this.date = date;
	}

	public final String getFile() {
		return file;
	}

	public final void setFile(String file) {
		this.file = file;
	}

	public final int getId() {
		return id;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final int getPagecount() {
		return pagecount;
	}

	public final void setPagecount(int pagecount) {
		this.pagecount = pagecount;
	}

	public final String getTime() {
		return time;
	}

	public final void setTime(String time) {
		this.time = time;
	}

	public int getBaut() {
		return baut;
	}

	public String getRemoteStationId() {
		return remoteStationId;
	}

	public int getResolution() {
		return resolution;
	}

	public void setBaut(int baut) {
		this.baut = baut;
	}

	public void setRemoteStationId(String remoteStationId) {
		this.remoteStationId = remoteStationId;
	}

	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	public int getFolder() {
		return folder;
	}

	public void setFolder(int folder) {
		this.folder = folder;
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

	/**
	 * Does not call super.clone. It creates a new bean with the no-argument constructor and copies
	 * all 16 fields, so any field added later must be copied here as well. The Strings are
	 * immutable, so sharing them is enough to make the copy independent.
	 */
	@Override
	public FaxDataBean clone() {
		FaxDataBean faxDataBean = new FaxDataBean();
		faxDataBean.setId(this.id);
		faxDataBean.setDate(this.date);
		faxDataBean.setTime(this.time);
		faxDataBean.setFile(this.file);
		faxDataBean.setCdr(this.cdr);
		faxDataBean.setBaut(this.baut);
		faxDataBean.setResolution(resolution);
		faxDataBean.setRemoteStationId(remoteStationId);
		faxDataBean.setFolder(folder);
		faxDataBean.setPagecount(pagecount);
		faxDataBean.setTotpages(totpages);
		faxDataBean.setSuccessfull(successfull);
		faxDataBean.setErrorcode(errorcode);
		faxDataBean.setTotdials(totdials);
		faxDataBean.setTottries(tottries);
		faxDataBean.setHylaJobId(hylaJobId);

		return faxDataBean;
	}

}
