/*
 * Defines the account permissions a site exchanges and converts sets of them to and from
 * comma-separated names.
 */
package de.galvimex.starface.persistence.connector.federation;

import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public enum SiteAccountPermission {
	Export, 
	Status;
	
	public static Set<SiteAccountPermission> parse(String string) {
		EnumSet<SiteAccountPermission> ret = EnumSet.noneOf(SiteAccountPermission.class);
		if (StringUtils.isBlank(string))  {
			return ret;
		}
		final String[] values = string.split(",");
		if (values != null) {
			for (String name : values) {
				try {
					// valueOf is case-sensitive and names are not trimmed, so " Status" or
					// "status" is skipped.
					ret.add(valueOf(name));
				}
				catch (Exception e) {
					// ignore not parsable values
				}
			}
		}
		return ret;
	}

	/**
	 * Names follow the set's iteration order, which for an EnumSet is declaration order.
	 */
	public static String toString(Set<SiteAccountPermission> set) {
		StringBuffer sb = new StringBuffer();
		for (SiteAccountPermission p : set) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(p.name());
		}
		
		return sb.toString();
	}
	
	public static Set<SiteAccountPermission> defaultSet() {
		return EnumSet.allOf(SiteAccountPermission.class);
	}
	
	@Override
	public String toString() {
		return name();
	}
}
