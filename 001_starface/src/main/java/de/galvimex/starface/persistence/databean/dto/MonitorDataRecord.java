/*
 * Immutable row pairing a monitor entry's times, file and duration with call and account fields.
 * Its ringingTime and linkTime components implement CdrTime.
 */
package de.galvimex.starface.persistence.databean.dto;

public record MonitorDataRecord(int monitorId, long monitorTimeStart, long monitorTimeEnd, int duration, String file, int cdrId,
								long startTime, String calledCallerId, String callerCallerId, int cdrAccountId,
								int callerAccountId, int calledAccountId, String callbackNumber, String login, long ringingTime, long
										linkTime) implements CdrTime {
}
