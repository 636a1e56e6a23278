// Stand-in for the PBX core: whom a call service can be assigned to.
package de.starface.ch.routing.service;

public enum ServiceType {
    FOR_USER_ACCOUNTS,
    FOR_GROUPS,
    FOR_EXTENSION
}
