// Stand-in for the PBX core: the call service of the managed conference rooms; its class name is its name in the "service" table.
package de.starface.ch.routing.service.basic;

public class ManagedConferenceService {
}
