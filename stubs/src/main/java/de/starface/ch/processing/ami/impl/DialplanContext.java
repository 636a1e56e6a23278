// Stand-in for the PBX core: the contexts of the Asterisk dialplan that the PBX writes.
package de.starface.ch.processing.ami.impl;

public enum DialplanContext {
    modules
}
