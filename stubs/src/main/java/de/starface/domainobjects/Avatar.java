// Stand-in for the PBX core: the avatar image of a person, known by the SHA-1 of its content.
package de.starface.domainobjects;

public record Avatar(String sh1) {
}
