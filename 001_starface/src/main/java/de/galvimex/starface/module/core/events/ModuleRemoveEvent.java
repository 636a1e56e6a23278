/*
 * Module change event for removal, carrying only the module ID handed to its superclass.
 */
package de.galvimex.starface.module.core.events;

public class ModuleRemoveEvent extends ModuleChangeEvent {

    private static final long serialVersionUID = 1L;

    public ModuleRemoveEvent(String moduleId) {
        super(moduleId);
    }

}
