package de.galvimex.starface.util;

/**
 * An element with a position in an ordered list, 0 being the first.
 */
public interface Positionable {

	int getPosition();

	void setPosition(int position);
}
