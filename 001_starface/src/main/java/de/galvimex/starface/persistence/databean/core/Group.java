package de.galvimex.starface.persistence.databean.core;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A group as stored in logicalgroup: its id, the id of the account the group owns and its
 * description. The name space is the location name of that account. equals and hashCode cover
 * id, account id and description; the name space only breaks ties when sorting.
 */
public class Group implements Serializable, Comparable<Group> {
	private static final long serialVersionUID = 1L;

	/**
	 * Both ids stay -1 until set.
	 */
	private int id = -1;
	private int accountId = -1;
	private String description = "";
	private String nameSpace;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	/**
	 * Accepts any Group, subclasses included; ExtendedGroup checks the exact class itself before
	 * calling this.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Group)) {
			return false;
		}
		Group g = (Group) o;
		return id == g.id && accountId == g.accountId && Objects.equals(description, g.description);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, accountId, description);
	}

	/**
	 * Orders by description ignoring case, then by name space ignoring case. null sorts first.
	 */
	@Override
	public int compareTo(Group other) {
		int diff = StringUtils.compareIgnoreCase(description, other.description);
		if (diff == 0) {
			diff = StringUtils.compareIgnoreCase(nameSpace, other.nameSpace);
		}
		return diff;
	}

	/**
	 * One "name=value" line per field; ExtendedGroup appends its own lines after these.
	 */
	@Override
	public String toString() {
		return "Group:\nid=" + id + "\naccountId=" + accountId + "\ndescription=" + description
				+ "\nnameSpace=" + nameSpace + "\n";
	}
}
