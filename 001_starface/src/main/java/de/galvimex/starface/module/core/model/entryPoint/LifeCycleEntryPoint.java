/*
 * Models an entry point triggered by a lifecycle event of the system, a module instance or a
 * module, as named by the Stage enum, and written as an XML root element. Each stage carries a
 * localization resource key.
 */
package de.galvimex.starface.module.core.model.entryPoint;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LifeCycleEntryPoint extends EntryPoint {

	private static final long serialVersionUID = 1L;
    public enum Stage{
        SystemStarted("jsp.module.core.entryPoint.lifecycle.system.started"),
        SystemShutdown("jsp.module.core.entryPoint.lifecycle.system.shutdown"),

        InstanceCreated("jsp.module.core.entryPoint.lifecycle.instance.created"),
        InstanceChanged("jsp.module.core.entryPoint.lifecycle.instace.changed"),
        InstanceDeleted("jsp.module.core.entryPoint.lifecycle.instace.deleted"),
        InstanceActivated("jsp.module.core.entryPoint.lifecycle.instance.activated"),
        InstanceDeactivated("jsp.module.core.entryPoint.lifecycle.instance.deactivated"),

        ModuleLoaded("jsp.module.core.entryPoint.lifecycle.module.loaded"),
        ModuleDeleted("jsp.module.core.entryPoint.lifecycle.module.deleted");

        private final String resourceKey;

        private Stage(String resourceKey){
            this.resourceKey = resourceKey;
        }

        public String getResourceKey(){
            return resourceKey;
        }

        public String getName() {
            return name();
        }

        /**
         * The stage field below does not use this default, so it stays null until setStage is
         * called.
         */
        public static Stage getDefault(){
            return InstanceCreated;
        }
    }

    private Stage stage;

	public Stage getStage() {
		return stage;
	}

	public void setStage(Stage stage) {
		this.stage = stage;
	}
}
