// Stand-in for the PBX core: the system version as the licence server expects it.
package de.starface.license.manager.ws.generated.module;

public class SfVersion {

    private int major;
    private int minor;
    private int micro;
    private int build;

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setMicro(int micro) {
        this.micro = micro;
    }

    public void setBuild(int build) {
        this.build = build;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + micro + "." + build;
    }
}
