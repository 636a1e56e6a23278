package de.galvimex.starface.persistence.databean.core;

import java.io.Serializable;
import java.util.Objects;

/**
 * A permission together with whether it was granted (true) or taken away (false). Immutable;
 * equal when both parts are equal.
 */
public class PermissionSetting implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Permission permission;
	private final boolean enabled;

	public PermissionSetting(Permission permission, boolean enabled) {
		this.permission = permission;
		this.enabled = enabled;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PermissionSetting)) {
			return false;
		}
		PermissionSetting that = (PermissionSetting) o;
		return enabled == that.enabled && Objects.equals(permission, that.permission);
	}

	@Override
	public int hashCode() {
		return Objects.hash(permission, enabled);
	}

	@Override
	public String toString() {
		return "PermissionSetting{permission=" + permission + ", enabled=" + enabled + "}";
	}
}
