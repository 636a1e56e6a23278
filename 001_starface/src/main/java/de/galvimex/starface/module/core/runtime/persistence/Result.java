/*
 * Row read by JdbcPersister: data id, matched key and deserialized value.
 */
package de.galvimex.starface.module.core.runtime.persistence;

record Result(int id, String key, Object value)
{
}
