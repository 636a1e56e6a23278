// Stand-in for the PBX core: the system-wide routing configuration of the call handling.
package de.starface.ch.processing.model.data.config;

public class GlobalRoutingConfiguration {
}
