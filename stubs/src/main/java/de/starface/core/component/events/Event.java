// Stand-in for the PBX core: marks an event of the event service.
package de.starface.core.component.events;

public interface Event {
}
