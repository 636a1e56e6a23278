/*
 * Two load-phase callbacks, both allowed to throw checked exceptions.
 */
package de.galvimex.starface.module.core.runtime;

public interface ModuleRegistryLoadPhaseListener {
	void phase1() throws Exception;
	void phase2() throws Exception;
}
