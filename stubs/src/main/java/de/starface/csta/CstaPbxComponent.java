// Stand-in for the PBX core: the CSTA interface of the PBX, told when an account changed; there are no CSTA clients here.
package de.starface.csta;

public class CstaPbxComponent {

    public void accountUpdated(int accountId) {
    }
}
