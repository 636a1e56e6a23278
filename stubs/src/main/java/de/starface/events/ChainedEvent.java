// Stand-in for the PBX core: the base of events that the call handling passes along a chain of handlers.
package de.starface.events;

public class ChainedEvent {
}
