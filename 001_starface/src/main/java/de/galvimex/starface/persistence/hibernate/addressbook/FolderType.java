/*
 * Sorts a Person into a folder kind and maps between folder kinds and their names. The checks run
 * on account, then ACLs, then folder number. getFolderName returns the kind's fixed name, or for
 * Other the person's folder number as text.
 */
package de.galvimex.starface.persistence.hibernate.addressbook;

import org.apache.commons.lang3.StringUtils;

public enum FolderType {
	SystemUsers("users"),
	All("all"),
	Private("private"),
	Other("");
	
	
	public final String folderName;
	
	private FolderType(String folderName) {
		this.folderName = folderName;
	}
	
	public static FolderType getFolderType(Person p) {
		// Order matters: a person with a positive account id is SystemUsers even if they also have
		// ACLs or a folder.
		if (p.getAccountid() !=null && p.getAccountid() > 0) {
			return FolderType.SystemUsers;
		} else if (p.getPersonacls()!=null && !p.getPersonacls().isEmpty()) {
			return FolderType.Private;
		} else if (p.getFolder() !=null && p.getFolder()!=0) {
			return FolderType.Other;
		} else {
			return FolderType.All;
		} 
	}
	
	public static FolderType getFolderForName(String name) {
		name = StringUtils.trimToEmpty(name);
		for (FolderType t : FolderType.values()) {
			if (StringUtils.equals(t.folderName, name)) {
				return t;
			}
		}
		// A name that trims to empty already matched Other above; any other unmatched name also
		// falls back to Other.
		return FolderType.Other;
	}
	
	
	public static String getFolderName(Person p) {
		FolderType folderType = getFolderType(p);
		
		switch (folderType) {
		case SystemUsers:
		case All:
		case Private:
			return folderType.folderName;
		case Other:
			return p.getFolder().toString();
		default:
			return "";			
		}
	}
}
