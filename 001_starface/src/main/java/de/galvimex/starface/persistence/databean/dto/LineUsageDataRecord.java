package de.galvimex.starface.persistence.databean.dto;

/**
 * Record representing a line usage data entry.
 * Contains information about a call, including caller/callee details, timings, and line information.
 *
 * @param id Identifier of the record.
 * @param callId Identifier of the call.
 * @param callLegUuid UUID of the call leg.
 * @param callerAccountId Account ID of the caller.
 * @param callerLogin Login of the caller.
 * @param callerCallerId Caller ID of the caller.
 * @param calledAccountId Account ID of the callee.
 * @param calledLogin Login of the callee.
 * @param calledCallerId Caller ID of the callee.
 * @param starttime Call start time.
 * @param ringingTime Ringing time.
 * @param linkTime Link time.
 * @param callResultTime Time of the call result.
 * @param callResult Result of the call.
 * @param lineId ID of the line used in the call.
 * @param wireName Name of the wire.
 * @param lineName Name of the line.
 * @param incoming {@code true} if the call is incoming, {@code false} if outgoing.
 * @param answered {@code true} if the call was answered, {@code false} if missed.
 * @param duration Duration of the call.
 */
public record LineUsageDataRecord(long id, long callId, String callLegUuid, int callerAccountId, String callerLogin,
								  String callerCallerId, int calledAccountId, String calledLogin, String calledCallerId,
								  long starttime, long ringingTime, long linkTime, long callResultTime, String callResult, int lineId,
								  String wireName, String lineName, boolean incoming, boolean answered, long duration) implements CdrTime {
}
