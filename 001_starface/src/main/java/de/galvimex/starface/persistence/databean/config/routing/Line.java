package de.galvimex.starface.persistence.databean.config.routing;

import java.io.Serializable;
import java.util.Objects;

/**
 * A line used by a routing time frame (routingline): the line configuration, its position in the
 * order of lines and the prefix dialled before the number. Line name and site come from the line
 * configuration and the federation site. equals and hashCode cover every field.
 */
public class Line implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int id = -1;
	private int lineconfigId = -1;
	private int position;
	private String predialExtention;
	private String lineName;
	private String siteUUID;
	private int timeFrameId = -1;

	public void setId(int id)
	{
		this.id = id;
	}

	public int getLineconfigId()
	{
		return lineconfigId;
	}

	public void setLineconfigId(int lineconfigId)
	{
		this.lineconfigId = lineconfigId;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public String getPredialExtention()
	{
		return predialExtention;
	}

	public void setPredialExtention(String predialExtention)
	{
		this.predialExtention = predialExtention;
	}

	public void setLineName(String lineName)
	{
		this.lineName = lineName;
	}

	public void setSiteUUID(String siteUUID)
	{
		this.siteUUID = siteUUID;
	}

	public void setTimeFrameId(int timeFrameId)
	{
		this.timeFrameId = timeFrameId;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}
		Line l = (Line) o;
		return id == l.id && lineconfigId == l.lineconfigId && position == l.position && timeFrameId == l.timeFrameId
				&& Objects.equals(predialExtention, l.predialExtention) && Objects.equals(lineName, l.lineName)
				&& Objects.equals(siteUUID, l.siteUUID);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(id, lineconfigId, position, predialExtention, lineName, siteUUID, timeFrameId);
	}
}
