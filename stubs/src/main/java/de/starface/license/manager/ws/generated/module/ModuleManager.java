// Stand-in for the PBX core: the licence server's module service; this stand-in offers no module to any system.
package de.starface.license.manager.ws.generated.module;

public class ModuleManager {

    public AvailableUpdate findAvailableUpdate(String moduleId, int moduleVersion, SfVersion systemVersion, String hardwareId,
            String languageCode) {
        return new AvailableUpdate(Availability.NOT_AVAILABLE, null, null);
    }

    public File getFileOfVersion(String moduleId, Integer revision) {
        throw new IllegalStateException("Module " + moduleId + " revision " + revision + " is not available for this system");
    }
}
