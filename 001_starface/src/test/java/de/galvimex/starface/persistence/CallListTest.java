/*
 * Tests CdrHandler and StatisticsHandler on call data written directly with SQL. The call helper
 * writes cdrsummary rows and returns their ids, and the fax helper links fax rows to them. Some
 * tests also add cdrdata rows by hand. All times lie around the fixed instant START, and the
 * filters and ranges span one hour on either side of it. Each test makes its own users and then
 * checks filtering, sorting, deleting and comments on the call list, the fax list, call steps and
 * channel statistics.
 */
package de.galvimex.starface.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.frontend.calldetail.form.SearchBean;
import de.galvimex.starface.persistence.connector.GroupHandler;
import de.galvimex.starface.persistence.connector.StatisticsHandler;
import de.galvimex.starface.persistence.connector.cdr.CallInfo;
import de.galvimex.starface.persistence.connector.cdr.CallListSelectFilter;
import de.galvimex.starface.persistence.connector.cdr.CdrHandler;
import de.galvimex.starface.persistence.databean.calllist.CallListRow;
import de.galvimex.starface.persistence.databean.core.ExtendedGroup;
import de.galvimex.starface.persistence.databean.statistic.CdrStatisticSettings;
import de.galvimex.starface.persistence.helper.TimeRange;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The call list of an account and the statistics over the call steps, on the call data
 * that the PBX core writes.
 */
class CallListTest {

	/**
	 * A fixed instant in epoch milliseconds, so every row and every filter window is placed
	 * relative to the same point.
	 */
	private static final long START = 1_700_000_000_000L;

	@Test
	void callListIsFilteredEditedAndDeleted() throws Exception {
		CdrHandler calls = Pbx.handler(CdrHandler.class);
		int ada = Pbx.user("Ada", "Calls").getAccountId();
		int bob = Pbx.user("Bob", "Calls").getAccountId();
		// Ada has an incoming call at START, an outgoing one to Bob a minute later, and Bob has
		// his own incoming call at START. Ada's filter must see only her two.
		long incoming = call(1, ada, ada, "0301234", START, true);
		long outgoing = call(2, ada, bob, "0309999", START + 60_000, false);
		long bobs = call(3, bob, bob, "0305555", START, true);

		CallListSelectFilter filter = new CallListSelectFilter();
		filter.setAccountId(ada);
		filter.setDateFrom(new Date(START - 3_600_000));
		filter.setDateUntil(new Date(START + 3_600_000));
		assertEquals(2, calls.getCallListForSelectFilter2(filter, 10, 0).size());
		// Sorting by name must give the same count as sorting by date.
		filter.setSortColumn(CallListSelectFilter.SortColumn.Name);
		assertEquals(2, calls.getCallListForSelectFilter2(filter, 10, 0).size());
		filter.setSortColumn(CallListSelectFilter.SortColumn.CallDate);
		// With incoming set, only call 1 is left; its source is the number passed as callernumber.
		filter.setIncoming(true);
		List<CallInfo> list = calls.getCallListForSelectFilter2(filter, 10, 0);
		assertEquals(1, list.size());
		assertEquals("0301234", list.get(0).getSrc());
		// count gives the same number as the list for the same filter.
		assertEquals(1, calls.count(filter));

		// The list is a mutable copy because checkCdrOwner shrinks it in place. Bob's entry is
		// dropped, since Ada doesn't own it.
		List<Long> toDelete = new ArrayList<>(List.of(incoming, bobs));
		calls.checkCdrOwner(toDelete, ada);
		assertEquals(List.of(incoming), toDelete);
		calls.deleteCdrData(toDelete, ada);
		// The incoming filter is still set, and Ada's only incoming entry is now gone.
		assertEquals(0, calls.getCallListForSelectFilter2(filter, 10, 0).size());

		calls.setComment(outgoing, ada, "call back tomorrow");
		// Null clears the direction filter. The commented filter then leaves only the outgoing
		// call.
		filter.setIncoming(null);
		filter.setCommented(true);
		List<CallInfo> commented = calls.getCallListForSelectFilter2(filter, 10, 0);
		assertEquals(1, commented.size());
		assertEquals("call back tomorrow", commented.get(0).getComment());
	}

	/**
	 * A member without an entry of its own comments on the group's entry of a call: the comment
	 * goes onto the group's entry and the entries of the members who got the call.
	 */
	@Test
	void memberCommentsOnAGroupCall() throws Exception {
		CdrHandler calls = Pbx.handler(CdrHandler.class);
		ExtendedGroup group = Pbx.group("Hotline", "204");
		int ada = Pbx.user("Ada", "Hotline").getAccountId();
		int bob = Pbx.user("Bob", "Hotline").getAccountId();
		assertTrue(Pbx.handler(GroupHandler.class).changeMemberAssignmentsForGroup(group.getId(), List.of(ada, bob), List.of(), List.of()));
		// Call 5 has one entry owned by the group and one owned by Ada. Bob has no entry of his
		// own but comments on the group's entry.
		long groupEntry = call(5, group.getAccountId(), group.getAccountId(), "0307777", START, true);
		call(5, ada, group.getAccountId(), "0307777", START, true);

		calls.setComment(groupEntry, bob, "handled");
		// Both rows of call 5, the group's and Ada's, carry the comment. Ordering by id gives a
		// fixed order.
		assertEquals(List.of("handled", "handled"), Pbx.sql("SELECT comment FROM cdrsummary WHERE callid = 5 ORDER BY id"));
	}

	/**
	 * The fax list of an account without group faxes: a fax that the account removed stays out.
	 */
	@Test
	void removedFaxStaysOutOfTheFaxList() throws Exception {
		int ada = Pbx.user("Ada", "Fax").getAccountId();
		// Fax 6 has a file and fax 7 an empty one, which marks it removed, so the search counts 1.
		fax(call(6, ada, ada, "0306666", START, true), "fax-6.pdf");
		fax(call(7, ada, ada, "0307777", START, true), "");
		SearchBean search = new SearchBean();
		search.setAccountId(ada);
		TimeRange period = new TimeRange();
		period.setStartDate(new Date(START - 3_600_000));
		period.setEndDate(new Date(START + 3_600_000));
		search.setTimeRange(period);
		assertEquals(1, Pbx.handler(CdrHandler.class).searchForFaxList(search).getSearchCount());
	}

	@Test
	void callStepsAreReportedAndDeletedWithTheirCall() throws Exception {
		StatisticsHandler statistics = Pbx.handler(StatisticsHandler.class);
		int ada = Pbx.user("Ada", "Statistics").getAccountId();
		long summary = call(4, ada, ada, "0301111", START, true);
		// Besides the summary of call 4, a call step 1 is added in cdrdata. The report is expected
		// to give steps 0 and 1.
		Pbx.sql("INSERT INTO cdrdata (callid, callstepid, cdraccountid, calledaccountid, starttime, incoming, answered, duration) "
				+ "VALUES (4, 1, ?, ?, ?, true, true, 30)", ada, ada, START);

		// The two times lie one second on either side of START. try-with-resources closes the
		// stream after use.
		try (Stream<CallListRow> rows = statistics.getCdrData(START + 1000, START - 1000, ada, false)) {
			assertEquals(List.of(0, 1), rows.map(CallListRow::callstepid).sorted().toList());
		}
		// Both delete methods take the row id as a string.
		statistics.deleteFromCdrsummaryTable(String.valueOf(summary));
		assertEquals(List.of(0L), Pbx.sql("SELECT count(*) FROM cdrsummary WHERE callid = 4"));
		// The id of the cdrdata row is looked up in SQL first, and the delete must return true.
		assertTrue(statistics.deleteFromCdrTable(String.valueOf(Pbx.sql("SELECT id FROM cdrdata WHERE callid = 4").get(0))));
		assertEquals(List.of(0L), Pbx.sql("SELECT count(*) FROM cdrdata WHERE callid = 4"));
	}

	/**
	 * The channel statistic of a user over a time range counts the line usage of a call.
	 */
	@Test
	void channelStatisticOfAUserCountsTheLineUsage() throws Exception {
		int ada = Pbx.user("Ada", "Channels").getAccountId();
		Pbx.sql("INSERT INTO cdrdata (callid, callstepid, cdraccountid, calledaccountid, lineid, linename, starttime, callresulttime, incoming, "
				+ "answered, duration) VALUES (6, -1, ?, ?, 1, 'DAHDI/1-1', ?, ?, true, true, 90)", ada, ada, START, START + 90_000);
		CdrStatisticSettings settings = new CdrStatisticSettings();
		settings.setAccountId(ada);
		TimeRange range = new TimeRange();
		range.setStartDate(new Date(START - 3_600_000));
		range.setEndDate(new Date(START + 3_600_000));
		settings.setSelectedTimeRange(range);
		assertEquals(1, Pbx.handler(StatisticsHandler.class).getCdrStatisticChannels(settings).size());
	}

	/**
	 * A fax of a call list entry as the PBX core writes it; an empty file marks a removed fax.
	 */
	private static void fax(long summary, String file) throws Exception {
		// RETURNING id gives the new fax id as the first value, and faxname holds the summary id.
		// The id comes back as a Long and is written to cdrsummarytofax as an int.
		Object fax = Pbx.sql("INSERT INTO cdrfax (file, folder, faxname) VALUES (?, 0, ?) RETURNING id", file, summary).get(0);
		Pbx.sql("INSERT INTO cdrsummarytofax (idcdr, idcdrfax) VALUES (?, ?)", summary, ((Long) fax).intValue());
	}

	/**
	 * A call list entry as the PBX core writes it.
	 */
	private static long call(long callId, int owner, int called, String number, long start, boolean incoming) throws Exception {
		// Incoming calls get caller account 0, and outgoing ones the owner. The number fills the
		// caller, callback and dialed columns alike, and every entry is answered with a duration
		// of 30.
		return (Long) Pbx.sql("INSERT INTO cdrsummary (callid, cdraccountid, calleraccountid, calledaccountid, callernumber, "
				+ "callbacknumber, dialednumber, starttime, duration, incoming, answered) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 30, ?, true) "
				+ "RETURNING id", callId, owner, incoming ? 0 : owner, called, number, number, number, start, incoming).get(0);
	}
}
