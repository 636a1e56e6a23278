/*
 * Immutable row of fax job data joined with call and account fields. Its ringingTime and linkTime
 * components implement CdrTime, so code typed against that interface accepts it.
 */
package de.galvimex.starface.persistence.databean.dto;

public record FaxDataRecord(int faxId, int cdrAccountId, long startTime, boolean incoming, String callbackNumber,
							boolean successfull, int cdrId, long faxEnd, String file, int pages, int folder, int totPages,
							String errorCode, int totTries, long hylaJobId, long faxName, long ringingTime,
							long linkTime, String calledCallerId, String callerCallerId, int callerAccountId, int calledAccountId,
							String login, int totDials) implements CdrTime {
}
