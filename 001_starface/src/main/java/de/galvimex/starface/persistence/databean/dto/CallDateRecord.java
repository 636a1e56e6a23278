/*
 * Immutable triple of a truncated timestamp, the call timestamp and a duration.
 */
package de.galvimex.starface.persistence.databean.dto;

import java.sql.Timestamp;

public record CallDateRecord(Timestamp truncDate, Timestamp callDate, long duration){
}
