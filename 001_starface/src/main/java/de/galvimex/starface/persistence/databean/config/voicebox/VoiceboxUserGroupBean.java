package de.galvimex.starface.persistence.databean.config.voicebox;

/**
 * A group assigned (or assignable) to a voicebox; adds the logicalgroup id.
 */
public class VoiceboxUserGroupBean extends VoiceboxUserAbstractBean
{
	private static final long serialVersionUID = 1L;

	private int groupId = -1;

	public void setGroupId(int groupId)
	{
		this.groupId = groupId;
	}
}
