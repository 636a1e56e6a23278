// Stand-in for the PBX core: tells the call handling which module entry points hook into a call stage.
package de.starface.ch.bo.config.actions;

import java.util.List;

/**
 * The entry points and the stage are objects of the module runtime.
 */
public class ModulesUpdatedAction {

    private final List<?> entryPoints;
    private final Object callStage;

    public ModulesUpdatedAction(List<?> entryPoints, Object callStage) {
        this.entryPoints = entryPoints;
        this.callStage = callStage;
    }
}
