/*
 * Holds a replaceable, mutable set of ResolveObject entries and picks the one that matches a
 * private account id.
 */
package de.galvimex.starface.persistence.connector.addressbook;

import java.util.HashSet;
import java.util.Set;

public class ResolveObjectContainer {

	private Set<ResolveObject> resolveObjects = new HashSet<>();

	public Set<ResolveObject> getResolveObjects() {
		return resolveObjects;
	}

	public void setResolveObjects(Set<ResolveObject> resolveObjects) {
		this.resolveObjects = resolveObjects;
	}

	public void addResolveObject(ResolveObject resolveObject){
		resolveObjects.add(resolveObject);
	}

	/**
	 * Returns an entry whose private account id equals accountId as soon as it is found. Otherwise
	 * it falls back to an entry without a private account id, the last one met during iteration,
	 * or null if there is none.
	 */
	public ResolveObject getResolveObjectForAccountId(int accountId){
		ResolveObject ret = null;
		for(ResolveObject resolveObject : resolveObjects){
			if(null == resolveObject.getPrivateAccountId()){
				ret = resolveObject;
			}
			else if(accountId == resolveObject.getPrivateAccountId().intValue()){
				return resolveObject;
			}
		}
		return ret;
	}
}
