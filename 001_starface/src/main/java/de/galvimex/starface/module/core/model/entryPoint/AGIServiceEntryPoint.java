/*
 * Models an entry point whose configuration scope is a user, a group or an instance, stored as a
 * ConfigScope. Each scope carries a localization resource key, and the two-argument constructor
 * passes a name and function reference on to EntryPoint.
 */
package de.galvimex.starface.module.core.model.entryPoint;

import de.galvimex.starface.module.core.model.ObjectReference;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AGIServiceEntryPoint extends EntryPoint {
    private static final long serialVersionUID = 1L;

    public enum ConfigScope {
        USER("jsp.module.core.entryPoint.user"),
        GROUP("jsp.module.core.entryPoint.group"),
        INSTANCE("jsp.module.core.entryPoint.instance");

        public String getName() {
            return name();
        }

        private final String resourceKey;

        private ConfigScope(String resourceKey) {
            this.resourceKey = resourceKey;
        }

        public String getResourceKey() {
            return resourceKey;
        }
    }

    /**
     * The field initializer runs in both constructors after the superclass constructor, so every
     * new instance starts at USER.
     */
    private ConfigScope serviceScope = ConfigScope.USER;

    public AGIServiceEntryPoint() {}

    public AGIServiceEntryPoint(String name, ObjectReference functionReference) {
        super(name, functionReference);
    }

    public String getFoo() {
        return "bar";
    }

    public ConfigScope getServiceScope() {
        return this.serviceScope;
    }

    public void setServiceScope(ConfigScope serviceScope) {
        this.serviceScope = serviceScope;
    }
}
