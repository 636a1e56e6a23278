/*
 * Immutable row of queue call data with times, result, line, flags and login. It carries
 * ringingTime and linkTime components but is not declared as a CdrTime.
 */
package de.galvimex.starface.persistence.databean.dto;

public record QueueDataRecord(int id, long callId, int callsStepId, String callleGuuid, int cdrAccountId,
							  int callerAccountId, int calledAccountId, int serviceId, long startTime,
							  long ringingTime, long linkTime, long callResultTime, String callResult,
							  String lineName, String callbackNumber, boolean incoming, boolean answered,
							  boolean callbackNumberExtern, long duration, String login){
}
