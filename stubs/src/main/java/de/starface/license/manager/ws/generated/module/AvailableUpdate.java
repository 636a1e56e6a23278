// Stand-in for the PBX core: the licence server's answer to a request for a module update.
package de.starface.license.manager.ws.generated.module;

/**
 * Version and module are set only when the update is available.
 */
public class AvailableUpdate {

    public static class Module {

        private final String id;
        private final String name;

        public Module(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public static class Version {

        private final Integer revision;

        public Version(Integer revision) {
            this.revision = revision;
        }

        public Integer getRevision() {
            return revision;
        }
    }

    private final Availability availability;
    private final Module module;
    private final Version version;

    public AvailableUpdate(Availability availability, Module module, Version version) {
        this.availability = availability;
        this.module = module;
        this.version = version;
    }

    public Availability getAvailability() {
        return availability;
    }

    public Module getModule() {
        return module;
    }

    public Version getVersion() {
        return version;
    }

    /**
     * @return the changes of the offered version, ";"-separated; none where nothing is offered
     */
    public String getChanges() {
        return null;
    }
}
