/*
 * Accessor pair for ringing and link times; records with components of these names implement it.
 */
package de.galvimex.starface.persistence.databean.dto;

public interface CdrTime {

    long ringingTime();

    long linkTime();
}
