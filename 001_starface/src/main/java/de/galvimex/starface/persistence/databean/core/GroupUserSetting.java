/*
 * Pairs one group with one user, together with an available flag, a call-hunting position, an
 * account link id and a displayExtended flag. The call-hunting position also serves as the
 * Positionable position. Sorting goes by group, then by user. equals compares the flag, the
 * position, the group and the user, while hashCode uses only the group and the user.
 * equalsOnlyDisplayedProperties compares a narrower set of group fields.
 */
package de.galvimex.starface.persistence.databean.core;

import de.galvimex.starface.util.Positionable;

import java.io.Serializable;

/**
 * Database bean class. Used to return a specific association of usergroups and
 * userdata for creating administration views
 */
public class GroupUserSetting implements Serializable, Comparable<GroupUserSetting>,
		Positionable {

	private static final long serialVersionUID = 2441882759137958030L;

	private ExtendedGroup group;
	private UserData userData;
	/**
	 * These three fields are package-private, so code in the same package can read and write them
	 * directly as well as through the accessors.
	 */
	boolean available = true;
	int callHuntingPosition;
	int account2parentId;

	private boolean displayExtended;

	public GroupUserSetting() {
	}

	public int getAccount2parentId() {
		return account2parentId;
	}

	public void setAccount2parentId(int account2parentId) {
		this.account2parentId = account2parentId;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	/**
	 * account2parentId and displayExtended are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof GroupUserSetting) {
			GroupUserSetting gus = (GroupUserSetting) o;
			return available == gus.available
					&& callHuntingPosition == gus.callHuntingPosition
					&& (group == null ? gus.group == null : group.equals(gus.group))
					&& (userData == null ? gus.userData == null : userData
							.equals(gus.userData));
		} else {
			return false;
		}
	}

	/**
	 * Returns a hashcode for this object that is identical for all instances
	 * having the same {@link ExtendedGroup} and {@link UserData} settings.
	 * required since {@link #equals} is implemented.
	 */
	@Override
	public int hashCode() {
		// Uses a subset of the fields that equals compares, so equal objects get equal codes.
		// Objects that differ only in available or position collide.
		int code = 0;
		if (group != null) {
			code += group.hashCode();
		}
		if (userData != null) {
			code += userData.hashCode();
		}
		return code;
	}

	@Override
	public int compareTo(GroupUserSetting gus) {
		if (group != null && gus.group != null) {
			int diff = group.compareTo(gus.group);
			if (diff == 0) {
				if (userData != null && gus.userData != null) {
					diff = userData.compareTo(gus.userData);
				} else {
					throw new IllegalArgumentException(
							"Property userData has not been set for this GroupUserSetting");
				}
			}
			return diff;
		} else {
			throw new IllegalArgumentException(
					"Property group has not been set for this GroupUserSetting");
		}

	}

	public boolean isDisplayExtended() {
		return displayExtended;
	}

	public void setDisplayExtended(boolean displayExtended) {
		this.displayExtended = displayExtended;
	}

	public int getCallHuntingPosition() {
		return callHuntingPosition;
	}

	public void setCallHuntingPosition(int callHuntingPosition) {
		this.callHuntingPosition = callHuntingPosition;
	}

	public ExtendedGroup getGroup() {
		return group;
	}

	public void setGroup(ExtendedGroup group) {
		this.group = group;
	}

	public UserData getUserData() {
		return userData;
	}

	public void setUserData(UserData userData) {
		this.userData = userData;
	}

	/**
	 * Both group fields must be set, or this throws NullPointerException. The user is not
	 * compared.
	 */
	public boolean equalsOnlyDisplayedProperties(GroupUserSetting gus) {
		boolean equal = available == gus.available;
		if (!equal) {
			return equal;
		}

		// Calls equals on this side's description and login number, so those values must be
		// non-null here.
		equal = group.getDescription().equals(gus.getGroup().getDescription());
		if (!equal) {
			return equal;
		}

		equal = group.getLoginNumber().equals(gus.getGroup().getLoginNumber());
		if (!equal) {
			return equal;
		}

		// If either phone-number value is null, the result is true only when both are the same
		// reference. For example, null on this side and a value on the other side gives false, and
		// null on both sides gives true.
		equal = group.getAllPhoneNumbers() == null || gus.getGroup().getAllPhoneNumbers() == null;
		if (equal) {
			return group.getAllPhoneNumbers() == gus.getGroup().getAllPhoneNumbers();
		}

		equal = group.getAllPhoneNumbers()
				.equals(gus.getGroup().getAllPhoneNumbers());
		return equal;
	}

	@Override
	public int getPosition() {
		return this.callHuntingPosition;
	}

	@Override
	public void setPosition(int pos) {
		this.callHuntingPosition = pos;
	}

    @Override
    public String toString() {
        return "GroupUserSetting [group=" + group + ", userData=" + userData + ", available=" + available
                + ", callHuntingPosition=" + callHuntingPosition + ", account2parentId=" + account2parentId
                + ", displayExtended=" + displayExtended + "]";
    }

}
