// Stand-in for the PBX core: the ways Asterisk says a text to a channel.
package de.starface.ch.routing.agi.enums;

public enum SayType {
    ALPHA,
    PHONETIC,
    DIGITS,
    NUMBER
}
