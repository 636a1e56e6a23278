// Stand-in for the PBX core: whether the licence server offers a module version for this system.
package de.starface.license.manager.ws.generated.module;

public enum Availability {
    AVAILABLE,
    NOT_AVAILABLE,
    NOT_REQUIRED,
    MODULE_UNKNOWN
}
