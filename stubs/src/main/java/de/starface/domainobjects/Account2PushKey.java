// Stand-in for the PBX core: the push key of an account.
package de.starface.domainobjects;

public record Account2PushKey(int accountId, String pushKey) {
}
