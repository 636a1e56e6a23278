/*
 * Chained event carrying a single ModuleData payload, set at construction and shown by toString.
 */
package de.galvimex.starface.module.core.events;

import de.starface.ch.processing.externalService.module.ModuleData;
import de.starface.events.ChainedEvent;

public class ModuleDataStartAction extends ChainedEvent {

	@Override
	public String toString() {
		return "ModuleDataStartAction [data=" + data + "]";
	}

	public ModuleDataStartAction(ModuleData data) {
		super();
		setData(data);
	}

	/**
	 * Replaceable through setData after construction; null is accepted and printed as null.
	 */
	private ModuleData data;

	public ModuleData getData() {
		return data;
	}

	public void setData(ModuleData data) {
		this.data = data;
	}

}
