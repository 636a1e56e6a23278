/*
 * Checked exception for module update failures that wraps a cause or carries a message, and
 * gathers one readable entry for each module that failed.
 */
package de.galvimex.starface.module.core;

import java.util.ArrayList;
import java.util.List;

public class ModuleUpdateException extends Exception {
	private static final long serialVersionUID = 1L;
	
	private List<String> notUpdatedModules = new ArrayList<String>();

    public ModuleUpdateException(Throwable throwable) {
        super(throwable);
    }
    
    public ModuleUpdateException(String message) {
    	super(message);
    }

	public List<String> getNotUpdatedModules() {
		return notUpdatedModules;
	}

	/**
	 * Each name is stored behind a fixed prefix, so getNotUpdatedModules returns ready-made
	 * sentences, not bare names.
	 */
	public void addNotUpdatedModule(String module) {
		this.notUpdatedModules.add("Unable to update module: " + module);
	}
}
