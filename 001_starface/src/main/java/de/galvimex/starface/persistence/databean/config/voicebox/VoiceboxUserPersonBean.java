package de.galvimex.starface.persistence.databean.config.voicebox;

/**
 * A user assigned (or assignable) to a voicebox; adds the person id and the person's names,
 * title, language and e-mail address.
 */
public class VoiceboxUserPersonBean extends VoiceboxUserAbstractBean
{
	private static final long serialVersionUID = 1L;

	private int personId = -1;
	private String firstName;
	private String familyName;
	private String title;
	private String language;
	private String emailAddress;

	public void setPersonId(int personId)
	{
		this.personId = personId;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public void setFamilyName(String familyName)
	{
		this.familyName = familyName;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}
}
