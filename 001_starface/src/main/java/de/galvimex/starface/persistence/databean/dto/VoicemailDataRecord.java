/*
 * Immutable row of voicemail data (end time, duration, file, mailbox and extension) joined with
 * call and account fields; it implements no interface.
 */
package de.galvimex.starface.persistence.databean.dto;

public record VoicemailDataRecord(int id, long voicemailEnd, int duration, String file, String mailBox, String exten,
								  int cdrId, long startTime, long ringingTime, long linkTime, String calledCallerId,
								  String callerCallerId, int cdrAccountId, int callerAccountId, int calledAccountId,
								  String callbackNumber, String login) {
}
