// Stand-in for the PBX core: the Active Directory integration; no directory is connected here.
package de.starface.core.component.activedirectory;

public class ActiveDirectoryComponent {

    public boolean isActivated() {
        return false;
    }
}
