// The project's own interface, kept in stubs/ because host stand-ins (the client API's call-info
// enums) implement it and stubs/ cannot depend on 001_starface.
package de.galvimex.starface.util;

/**
 * An enum that is stored in the database as a number.
 */
public interface DbEnum {

	int getDbId();
}
