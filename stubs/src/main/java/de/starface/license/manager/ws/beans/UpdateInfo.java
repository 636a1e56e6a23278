// Stand-in for the PBX core: the licence server's description of an available system update.
package de.starface.license.manager.ws.beans;

import java.io.Serializable;

/**
 * The version of the update, its features and bug fixes (";"-separated texts) and the code of its
 * availability (0: available).
 */
public class UpdateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private VersionWrapper version;
    private String features;
    private String bugfixes;
    private Integer availCode;

    public VersionWrapper getVersion() {
        return version;
    }

    public void setVersion(VersionWrapper version) {
        this.version = version;
    }

    public String getFeatures() {
        return features;
    }

    public void setFeatures(String features) {
        this.features = features;
    }

    public String getBugfixes() {
        return bugfixes;
    }

    public void setBugfixes(String bugfixes) {
        this.bugfixes = bugfixes;
    }

    public Integer getAvailCode() {
        return availCode;
    }

    public void setAvailCode(Integer availCode) {
        this.availCode = availCode;
    }
}
