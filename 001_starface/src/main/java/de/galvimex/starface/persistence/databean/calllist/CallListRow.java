/*
 * Immutable record of one call step, identifying the call, its leg and accounts, with start,
 * ringing, link and result times, line, call result and flags such as incoming, answered and
 * deleted.
 */
package de.galvimex.starface.persistence.databean.calllist;

public record CallListRow(
	long id,
	long callid,
	int callstepid,
	String callleguuid,
	int cdraccountid,
	int calleraccountid, 
	String callercallerid, 
	int calledaccountid,
	String calledcallerid,
	int serviceid, 
	long starttime, 
	long ringingtime, 
	long linktime, 
	long callresulttime, 
	String callresult, 
	int callresultcausedby, 
	int lineid, 
	String linename, 
	String callbacknumber, 
	String answeredelsewhere,
	boolean incoming, 
	boolean answered, 
	boolean hasvoicemail, 
	boolean hasmonitor, 
	boolean hasfax, 
	boolean deleted,
	boolean privatecall,
	boolean callbacknumberextern,
	boolean summarystep,
	long duration, 
	String login)
{}
