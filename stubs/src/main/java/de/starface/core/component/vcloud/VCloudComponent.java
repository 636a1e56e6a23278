// Stand-in for the PBX core: tells whether the system runs as a cloud instance; this one does not.
package de.starface.core.component.vcloud;

public class VCloudComponent {

    public boolean isRunningOnVCloud() {
        return false;
    }
}
