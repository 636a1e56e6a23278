// Stand-in for the PBX core: a MAC address that may fetch its autoprovisioning configuration.
package de.starface.domainobjects;

public record AuthorizedMacAddress(String mac) {
}
