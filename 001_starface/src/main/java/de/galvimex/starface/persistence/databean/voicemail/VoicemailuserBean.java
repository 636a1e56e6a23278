/*
 * Holds one voicemail box record as a serializable bean. It carries ids, context, mailbox and
 * owner details, announce ids and recording settings, plus a set of possible announces and a
 * display flag. Several setters filter their input before storing it, so a getter may return
 * something other than what was passed in. Equality compares most fields one by one, with an
 * option to skip the mailbox name.
 */
package de.galvimex.starface.persistence.databean.voicemail;

import de.galvimex.starface.helpers.StringParameter;
import de.galvimex.starface.persistence.databean.core.Account2VoicemailannounceBean;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class VoicemailuserBean implements Serializable
{
	private static final long		serialVersionUID	= -2570958133637280026L;

	/**
	 * Ids default to -1 and strings to empty, so two freshly built beans compare equal.
	 */
	private int								voicemailuserId	= -1;
	private String							context				= "";
	private String							mailbox				= "";
	private String							password			= "";
	private String							fullName				= "";
	private String							email					= "";
	private String							pager					= "";
	private String							options				= "";
	/**
	 * Starts at the epoch (0 ms) and takes no part in equals.
	 */
	private Timestamp						timestamp			= new Timestamp(0);
	private String							mailboxName			= "";
	private int								busyAnnounceId		= -1;
	private int								unavaiableAnnounceId	= -1;

	/**
	 * This insertion-ordered set is handed out directly by its getter, so callers change this
	 * bean's own set. It is not compared in equals.
	 */
	private Set<Account2VoicemailannounceBean>	possibleAnnounces		= new LinkedHashSet<Account2VoicemailannounceBean>();

	private boolean						onlyAnnounce		= false;
	private int								recordvmlength		= -1;

	/**
	 * Not compared in equals, so beans that differ only in this flag are equal.
	 */
	private boolean						displayExtended	= false;

	public boolean equals(Object obj)
	{
		// Full comparison, including the mailbox name.
		return equals(obj,false);
	}

	/**
	 * Checks fields in a fixed order and returns false at the first mismatch. A null or non-bean
	 * argument fails the instanceof test and gives false. Strings go through StringUtils.equals,
	 * so two nulls match but null and "" do not. The timestamp, possible announces and display
	 * flag are never compared.
	 */
	public boolean equals(Object obj, boolean ignoreMailboxname)
	{
		if (!(obj instanceof VoicemailuserBean))
			return false;

		VoicemailuserBean thisBean = this;
		VoicemailuserBean otherBean = (VoicemailuserBean) obj;


		if (thisBean.getBusyAnnounceId() != otherBean.getBusyAnnounceId())
			return false;

		if (!StringUtils.equals(thisBean.getContext(), otherBean.getContext()))
			return false;

		if (!StringUtils.equals(thisBean.getEmail(), otherBean.getEmail()))
			return false;

		if (!StringUtils.equals(thisBean.getFullname(), otherBean.getFullname()))
			return false;

		if (thisBean.getVoicemailuserId() != otherBean.getVoicemailuserId())
			return false;

		if (!StringUtils.equals(thisBean.getMailbox(), otherBean.getMailbox()))
			return false;

		// When true, two beans whose mailbox names are "Sales" and "Support" but which agree
		// everywhere else compare equal.
		if(!ignoreMailboxname)
		{
			if (!StringUtils.equals(thisBean.getMailboxname(), otherBean.getMailboxname()))
				return false;
		}

		if (!StringUtils.equals(thisBean.getOptions(), otherBean.getOptions()))
			return false;

		if (!StringUtils.equals(thisBean.getPager(), otherBean.getPager()))
			return false;

		if (!StringUtils.equals(thisBean.getPassword(), otherBean.getPassword()))
			return false;

		if (thisBean.getUnavaiableAnnounceId() != otherBean.getUnavaiableAnnounceId())
			return false;

		if (thisBean.getRecordvmlength() != otherBean.getRecordvmlength())
			return false;

		if (thisBean.isOnlyAnnounce() != otherBean.isOnlyAnnounce())
			return false;

		return true;
	}



	public Set<Account2VoicemailannounceBean> getPossibleAnnounces() {
		return possibleAnnounces;
	}

	public int getVoicemailuserId()
	{
		return voicemailuserId;
	}

	public String getContext()
	{
		return context;
	}

	public String getPassword()
	{
		return password;
	}

	public String getFullname()
	{
		return fullName;
	}

	public String getEmail()
	{
		return email;
	}

	public String getPager()
	{
		return pager;
	}

	public String getOptions()
	{
		return options;
	}

	public Timestamp getStamp()
	{
		return timestamp;
	}


	public String getMailboxname()
	{
		return mailboxName;
	}

	/**
	 * HTML-escaped for output into markup, e.g. "A&B" becomes "A&amp;B".
	 */
	public String getMailboxnameEscaped()
	{
		return StringEscapeUtils.escapeHtml4(getMailboxname());
	}

	public void setVoicemailuserId(int value)
	{
		voicemailuserId = value;
	}

	public void setContext(String value)
	{
		context = value;
	}

	public void setPassword(String value)
	{
		// Keeps only digits, so "12a3-4" is stored as "1234". A null value throws
		// NullPointerException from replaceAll.
		password = value.replaceAll("[^0-9]", "");
	}

	public void setFullname(String value)
	{
		// Stored after passing through StringParameter.cutInjectionChars, as are the email,
		// mailbox name and mailbox. Pager and options are stored unchanged.
		fullName = StringParameter.cutInjectionChars(value);
	}

	public void setEmail(String value)
	{
		email = StringParameter.cutInjectionChars(value);
	}

	public void setPager(String value)
	{
		pager = value;
	}

	public void setOptions(String value)
	{
		options = value;
	}

	public void setStamp(Timestamp value)
	{
		timestamp = value;
	}


	public void setMailboxname(String value)
	{
		mailboxName = StringParameter.cutInjectionChars(value);
	}

	public String getMailbox()
	{
		return mailbox;
	}

	public void setMailbox(String mailbox)
	{
		this.mailbox = StringParameter.cutInjectionChars(mailbox);
	}

	public int getBusyAnnounceId()
	{
		return busyAnnounceId;
	}

	public void setBusyAnnounceId(int busyAnnounceId)
	{
		this.busyAnnounceId = busyAnnounceId;
	}

	public int getUnavaiableAnnounceId()
	{
		return unavaiableAnnounceId;
	}

	public void setUnavaiableAnnounceId(int unavaiableAnnounceId)
	{
		this.unavaiableAnnounceId = unavaiableAnnounceId;
	}

	/**
	 * Returns the same value as getVoicemailuserId.
	 */
	public int getId() {
		return voicemailuserId;
	}

	public boolean getDisplayExtended() {
		return displayExtended;
	}

	public void setDisplayExtended(boolean displayExtended) {
		this.displayExtended = displayExtended;
	}

	public boolean isOnlyAnnounce() {
		return onlyAnnounce;
	}

	public void setOnlyAnnounce(boolean onlyAnnounce) {
		this.onlyAnnounce = onlyAnnounce;
	}

	public int getRecordvmlength() {
		return recordvmlength;
	}

	public void setRecordvmlength(int recordvmlength) {
		this.recordvmlength = recordvmlength;
	}
}
