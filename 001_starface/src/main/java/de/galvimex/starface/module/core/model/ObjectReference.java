/*
 * Identifies a target by domain id and target id, and carries a name and a version alongside.
 * Equality and hashing use only the two ids, so references that differ only in name or version are
 * equal. The one-argument constructor splits a string of the form domain:id. toString writes
 * domain:id followed by the name in parentheses.
 */
package de.galvimex.starface.module.core.model;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

public final class ObjectReference implements Serializable {
	private static final long serialVersionUID = 1L;
	private String targetId;
	private String targetDomainId;
	private String targetName;
	private long targetVersion;
	
	public ObjectReference() {}
	
	public ObjectReference(String id) {
		// Example: "core:f12" gives domain "core" and id "f12". A string with no colon becomes the
		// id and leaves the domain null. Text after a second colon is dropped.
		if (id.contains(":")) {
			String[] ids = id.split(":");
			this.targetDomainId = ids[0];
			this.targetId = ids[1];
		}
		else {
			this.targetId = id;
		}
	}
	
	public ObjectReference(String domain, String functionId, String functionName) {
		this.targetId = functionId;
		this.targetDomainId = domain;
		this.targetName = functionName;
	}

	/**
	 * Name and version are left out to match equals. Example: with both ids null, the result is 31
	 * * (31 * 1 + 0) + 0 = 961.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((targetDomainId == null) ? 0 : targetDomainId
						.hashCode());
		result = prime * result
				+ ((targetId == null) ? 0 : targetId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ObjectReference))
			return false;
		final ObjectReference other = (ObjectReference) obj;
		if (targetDomainId == null) {
			if (other.targetDomainId != null)
				return false;
		} else if (!targetDomainId.equals(other.targetDomainId))
			return false;
		if (targetId == null) {
			if (other.targetId != null)
				return false;
		} else if (!targetId.equals(other.targetId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Null fields print as the word null; a reference built from "f12" prints null:f12(null).
		return this.targetDomainId + ":" + this.targetId + "(" + this.targetName + ")";
	}

	@XmlAttribute
	public String getTargetDomainId() {
		return targetDomainId;
	}
	public void setTargetDomainId(String domain) {
		this.targetDomainId = domain;
	}
	@XmlAttribute
	public String getTargetId() {
		return targetId;
	}
	public void setTargetId(String functionId) {
		this.targetId = functionId;
	}
	@XmlAttribute	
	public String getTargetName() {
		return targetName;
	}
	public void setTargetName(String functionName) {
		this.targetName = functionName;
	}

	@XmlAttribute
	public long getTargetVersion() {
		return targetVersion;
	}

	public void setTargetVersion(long targetVersion) {
		this.targetVersion = targetVersion;
	}
	
	

}
