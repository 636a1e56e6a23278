/*
 * Mirrors a Permission tree as a mutable tree of ExtendedPermission nodes that also carry enabled,
 * displayExtended and available flags. The constructor copies the name, parent name, resource key
 * and master flag, then recursively wraps every sub-permission. Each update method finds a node
 * with a depth-first, case-insensitive name search starting at this node, then changes that node's
 * flags. equals and hashCode cover the flags, the names and the whole subtree, but not available
 * or the master flag. clone deep-copies the tree by serializing it.
 */
package de.galvimex.starface.persistence.databean.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

public class ExtendedPermission implements Serializable, Cloneable {

	private static final long serialVersionUID = 17589043574395L;

	/**
	 * Filled once by init. The getter hands out this live list, so callers that change it change
	 * the tree itself.
	 */
	private List<ExtendedPermission> subPermissions = new ArrayList<ExtendedPermission>();

	private String name;
	private String parentName;
	private String resourceKey;
	private boolean enabled;
	private boolean displayExtended;
	private boolean masterPermission;

	/**
	 * Starts true. It changes only through setAvailable or
	 * updatePermissionAndSubPermissionsAvailableState.
	 */
	private boolean available = true;

	public ExtendedPermission(Permission permission) {
		super();
		init(permission);
	}

	/**
	 * Each child constructor calls init again, so the whole Permission subtree is mirrored at its
	 * full depth. Every new node starts with enabled and displayExtended false.
	 */
	private void init(Permission permission) {
		this.name = permission.getName();
		this.parentName = permission.getParentName();
		this.resourceKey = permission.getResourceKey();
		this.masterPermission = permission.isMaster();
		for (Permission child : permission.getSubPermissions()) {
			subPermissions.add(new ExtendedPermission(child));
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public String getResourceKey() {
		return resourceKey;
	}

	/**
	 * Returns the backing list, not a copy.
	 */
	public List<ExtendedPermission> getSubPermissions() {
		return subPermissions;
	}

	/**
	 * Acts only when the given node's parent name matches this node's name, ignoring case. It then
	 * looks up the Permission by the given node's name and searches this whole subtree, including
	 * this node, not just the direct children. If the lookup yields null, findExtendedPermission
	 * returns null and nothing changes.
	 */
	public void updateSubPermission(ExtendedPermission subPermission) {
		if (StringUtils.equalsIgnoreCase(subPermission.getParentName(), name)) {
			ExtendedPermission child = findExtendedPermission(this, Permission.getPermission(subPermission.getName()));
			if (child != null) {
				child.setEnabled(subPermission.isEnabled());
			}
		}
	}
	
	public void updatePermissionEnabledState(Permission permission, boolean enabled) {
		ExtendedPermission child = findExtendedPermission(this, permission);
		if (child != null) {
			child.setEnabled(enabled);
		}
	}

	/**
	 * Marks the found node and only its direct children. Grandchildren keep their old available
	 * value.
	 */
	public void updatePermissionAndSubPermissionsAvailableState(Permission permission, boolean available) {
		ExtendedPermission child = findExtendedPermission(this, permission);
		if (child != null) {
			child.setAvailable(available);
			child.subPermissions.forEach(subPermission -> subPermission.setAvailable(available));
		}
	}

	/**
	 * Pre-order depth-first search in which the first match wins, so among duplicate names (even
	 * ones that differ only in case) the node met first in child order is returned. A null root or
	 * permission gives null.
	 */
	public static ExtendedPermission findExtendedPermission(ExtendedPermission root, Permission permission) {
		if (root != null && permission != null) {
			if (StringUtils.equalsIgnoreCase(root.name, permission.getName())) {
				return root;
			}
			for (ExtendedPermission child : root.getSubPermissions()) {
				ExtendedPermission found = findExtendedPermission(child, permission);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public ExtendedPermission findExtendedPermission(Permission permission) {
		return findExtendedPermission(this, permission);
	}

	public String getParentName() {
		return parentName;
	}

	public boolean isDisplayExtended() {
		return displayExtended;
	}

	public void setDisplayExtended(boolean displayExtended) {
		this.displayExtended = displayExtended;
	}

	public boolean isMaster() {
		return masterPermission;
	}

	/**
	 * 1231 and 1237 are the values Boolean.hashCode gives for true and false. The fields used are
	 * exactly those that equals compares, so equal trees hash alike; available and
	 * masterPermission are left out of both.
	 */
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + (displayExtended ? 1231 : 1237);
		result = PRIME * result + (enabled ? 1231 : 1237);
		result = PRIME * result + ((name == null) ? 0 : name.hashCode());
		result = PRIME * result + ((parentName == null) ? 0 : parentName.hashCode());
		result = PRIME * result + ((resourceKey == null) ? 0 : resourceKey.hashCode());
		result = PRIME * result + ((subPermissions == null) ? 0 : subPermissions.hashCode());
		return result;
	}

	/**
	 * Names are compared case-sensitively here, while findExtendedPermission ignores case. The
	 * subtree is compared recursively through List.equals, which needs the same children in the
	 * same order.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ExtendedPermission other = (ExtendedPermission) obj;
		if (displayExtended != other.displayExtended) {
			return false;
		}
		if (enabled != other.enabled) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (parentName == null) {
			if (other.parentName != null) {
				return false;
			}
		} else if (!parentName.equals(other.parentName)) {
			return false;
		}
		if (resourceKey == null) {
			if (other.resourceKey != null) {
				return false;
			}
		} else if (!resourceKey.equals(other.resourceKey)) {
			return false;
		}
		if (subPermissions == null) {
			if (other.subPermissions != null) {
				return false;
			}
		} else if (!subPermissions.equals(other.subPermissions)) {
			return false;
		}
		return true;
	}

	/**
	 * SerializationUtils writes and reads back the whole object graph, so the copy shares no nodes
	 * or lists with the original. Every reachable field must be serializable.
	 */
	@Override
	public ExtendedPermission clone() {
		return SerializationUtils.clone(this);
	}

	@Override
	public String toString() {
		// Shows only this node; children are left out.
		return "ExtendedPermission [name=" + name + ", parentName=" + parentName + ", enabled=" + enabled + "]";
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}
}
