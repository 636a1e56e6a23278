package de.galvimex.starface.persistence.databean.config.routing;

import java.util.ArrayList;
import java.util.List;

/**
 * A routing rule (row of lcr): a number area, the rule's name, its type and its time frames, each
 * with the lines to use in it.
 */
public class LcrRuleBean
{
	/**
	 * lcr.type of the rules that route calls to the sites of a federation.
	 */
	public static final int INTERCON_RULE = 1;

	/**
	 * -1 until stored; saving a rule with id -1 inserts it and sets the new id.
	 */
	private int id = -1;
	private String ruleName;
	private String numberBlock;
	private int type;
	private String globalid;
	private List<TimeFrame> timeFrames = new ArrayList<>();

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getRuleName()
	{
		return ruleName;
	}

	public void setRuleName(String ruleName)
	{
		this.ruleName = ruleName;
	}

	public String getNumberBlock()
	{
		return numberBlock;
	}

	public void setNumberBlock(String numberBlock)
	{
		this.numberBlock = numberBlock;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public String getGlobalid()
	{
		return globalid;
	}

	public void setGlobalid(String globalid)
	{
		this.globalid = globalid;
	}

	/**
	 * The live list; callers add to it.
	 */
	public List<TimeFrame> getTimeFrames()
	{
		return timeFrames;
	}
}
