// Stand-in for the PBX core: one permission granted to an account (row of account2permission).
package de.starface.domainobjects;

import lombok.Value;

@Value
public class Account2permission {
    int accountid;
    int permissionid;
}
