/*
 * Serializable row holder for one voicebox in a list: its name, mailbox number, id, and the user
 * and group names assigned to it. Name and number start as a "--" placeholder until set. Both have
 * HTML-escaped variants for output into markup. Rows sort by voicebox name.
 */
package de.galvimex.starface.persistence.databean.config.voicebox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class VoiceboxListItemBean
						implements Serializable, Comparable<VoiceboxListItemBean>
{

	private static final long serialVersionUID = 1L;
	/**
	 * The "--" default passes through escapeHtml4 unchanged, so unset rows show the same
	 * placeholder in escaped and raw form.
	 */
	private String voiceboxName = "--";
	private List<String> assignedUsers = new ArrayList<>();
	private List<String> assignedGroups = new ArrayList<>();
	private String mailboxNumber = "--";
	private int id;

	public List<String> getAssignedUsers()
	{
		return assignedUsers;
	}

	public void setAssignedUsers(List<String> assignedUsers)
	{
		this.assignedUsers = assignedUsers;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getVoiceboxNameEscaped()
	{
		return StringEscapeUtils.escapeHtml4(voiceboxName);
	}

	public String getMailboxNumberEscaped()
	{
		return StringEscapeUtils.escapeHtml4(mailboxNumber);
	}

	public String getVoiceboxName()
	{
		return voiceboxName;
	}

	public void setVoiceboxName(String voiceboxName)
	{
		this.voiceboxName = voiceboxName;
	}

	public List<String> getAssignedGroups()
	{
		return assignedGroups;
	}

	public void setAssignedGroups(List<String> assignedGroups)
	{
		this.assignedGroups = assignedGroups;
	}

	/**
	 * Orders case-sensitively by voicebox name via String.compareTo, so "Zeta" sorts before
	 * "alpha". This side's name must be non-null.
	 */
	@Override
	public int compareTo(VoiceboxListItemBean other)
	{
		return getVoiceboxName().compareTo(other.getVoiceboxName());
	}

	public String getMailboxNumber()
	{
		return mailboxNumber;
	}

	public void setMailboxNumber(String mailboxNumber)
	{
		this.mailboxNumber = mailboxNumber;
	}

	/**
	 * A linear contains check keeps the list free of duplicates. Unlike addAssignedGroup, blank or
	 * null names are accepted.
	 */
	public void addAssignedUser(String userName)
	{
		if (!assignedUsers.contains(userName))
		{
			assignedUsers.add(userName);
		}
	}

	/**
	 * Skips null, empty and whitespace-only names as well as names already in the list.
	 */
	public void addAssignedGroup(String groupName)
	{
		if (StringUtils.isNotBlank(groupName) && !assignedGroups.contains(groupName))
		{
			assignedGroups.add(groupName);
		}
	}
}
