/*
 * Collects call-list records for one or more STARFACE accounts and turns them into a list of
 * string maps for the module output. execute walks the account ids, builds a CallListSelectFilter
 * from the shared input fields for each one, fetches CallInfo records through CdrHandler and
 * flattens each record into a map. When more than one account was given, the merged list is sorted
 * again in memory with CallListEntriesComparator. Only after that are the Date values rewritten
 * from epoch milliseconds into readable text, so the comparator sees the millisecond strings.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;
import de.galvimex.starface.persistence.connector.cdr.CallInfo;
import de.galvimex.starface.persistence.connector.cdr.CallListSelectFilter;
import de.galvimex.starface.persistence.connector.cdr.CdrHandler;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

@Function(
        visibility = Visibility.Private,
        name = "GetCallListEntriesForUser",
        description = "Retrieves Call List Entries of STARFACE users. Note that results may be " +
                "empty if the users does not exist."
)
public class GetCallListEntriesForUser implements IBaseExecutable
{
    // Input
    @InputVar(
            label = "Users",
            description = "The STARFACE accountIds you want to collect call information for.",
            valueByValueAllowed = false
    )
    public List<Integer> accountIds;

    @InputVar(
            label = "From",
            description =  "The start point of the desired interval.",
            type = VariableType.DATE_TIME
    )
    public long from;

    @InputVar(
            label = "To",
            description =  "The end point of the desired interval.",
            type = VariableType.DATE_TIME
    )
    public long to;

    /**
     * Value 1 sets the filter's incoming flag to true and 2 sets it to false; 3 or any other
     * number leaves the flag null in constructSelectFilter, which matches the "both" choice.
     */
    @InputVar(
            label = "CallDirection",
            description = "1 - incomming, 2 - outgoing, 3 - both",
            type = VariableType.NUMBER,
            possibleValues = {"1", "2", "3"}
    )
    public int callDirection;

    /**
     * Maps the same way as callDirection, but onto the filter's answered flag: 1 gives true, 2
     * gives false, and anything else gives null.
     */
    @InputVar(
            label = "CallAnswer",
            description = "1 - answered, 2 - not answered, 3 - both",
            type = VariableType.NUMBER,
            possibleValues = {"1", "2", "3"}
    )

    public int callAnswer;

    @InputVar(
            label = "SortAscending",
            description = "true for ascending, false for descending",
            type = VariableType.BOOLEAN
    )
    public boolean sortAscending;

    /**
     * Drives two sorts: the CDR query's sort column through constructSelectFilter and, for several
     * accounts, the in-memory comparator. The two map the numbers differently; for example 7 means
     * AnsweredBy in the query but Date in the comparator, and unknown values become Name in the
     * query but Date in the comparator.
     */
    @InputVar(
            label = "SortBy",
            description = "1 - Call Date, 2 - Called Number, 3 - Caller Number, 4 - Call Time, 5 - Duration, 6 - Name, 7 - Answered By",
            type = VariableType.NUMBER,
            possibleValues = {"1", "2", "3", "4", "5", "6", "7"}

    )
    public int sortBy;

    // Output

    @OutputVar(
            label = "CallListEntries",
            description = "List of all call list entries for the user(s) in question. Every list element is a Map with the following keys: Name, CallNumber, LoginID, Date, Duration, Source, Destination, AccountID"
    )
    public List<HashMap<String, String>> callListEntries = new LinkedList<HashMap<String, String>>();



    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {

        // Null or empty input returns early and leaves callListEntries as the empty list it was
        // initialised with.
        if (accountIds == null || accountIds.isEmpty())
        {
            return;
        }

        for (Integer accountId : accountIds)
        {
            // Each account's list is appended in input order, and a negative id adds nothing.
            callListEntries.addAll(getCallListForSingleUser(context, accountId));
        }

        // A single account's entries keep the order returned by the CDR query, which already
        // received sortBy and sortAscending through the filter. Only a merged list from several
        // accounts is sorted again here.
        if (accountIds.size() > 1)
        {
            Collections.sort(callListEntries, new CallListEntriesComparator(sortBy, sortAscending));
        }

        // Must stay after the sort, so that any comparison on Date works on the raw millisecond
        // strings rather than on formatted text.
        timeStampToDate();

    }

    /**
     * Replaces each entry's Date value, which holds epoch milliseconds as a string, with
     * dd.MM.yyyy HH:mm:ss text in the default time zone; for example "0" becomes "01.01.1970
     * 00:00:00" when that zone is UTC. A value that does not parse as a long is left unchanged,
     * and the Timestamp key keeps the raw milliseconds in every case.
     */
    private void timeStampToDate()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        long timeStamp = 0;
        for(HashMap<String,String> callListEntry : callListEntries)
        {
            try
            {
                timeStamp = Long.parseLong(callListEntry.get("Date"));
                Date date = new Date(timeStamp);
                callListEntry.put("Date", sdf.format(date));

            } catch (NumberFormatException nfe)
            {

            }
        }

    }

    private List<HashMap<String, String>> getCallListForSingleUser(IRuntimeEnvironment context, int accountId)
    {
        // Negative ids return an immutable empty list, which is fine because execute only reads it
        // through addAll.
        if (accountId < 0)
        {
            return Collections.emptyList();
        }

        // call list
        CallListSelectFilter selectFilter = constructSelectFilter(accountId, from, to, callDirection, callAnswer, sortAscending, sortBy);
        List<CallInfo> callListEntriesList = context.provider().fetch(CdrHandler.class).getCallListForSelectFilter2(selectFilter, 0, 0);

        int numberOfEntries = callListEntriesList.size();

        if (numberOfEntries > 0)
            context.getLog().debug(accountId + " has " + numberOfEntries + " new entries.");


        List<HashMap<String, String>> callListEntriesForUser = new LinkedList<HashMap<String, String>>();

        // Looked up once per account and copied into every map built for that account.
        String loginID = context.provider().fetch(PersonAndAccountHandler.class).getLoginIdByAccountId(accountId);

        for (CallInfo callListEntry : callListEntriesList)
        {
            HashMap<String, String> callListEntryToBeAdded = new HashMap<String, String>();

            // Incoming calls record the caller's CLID name and the source number. Outgoing calls
            // record an empty Name and the destination number.
            if (callListEntry.isIncoming())
            {
                callListEntryToBeAdded.put("Name", callListEntry.getClidName());
                callListEntryToBeAdded.put("CallNumber", callListEntry.getSrc());
            } else
            {
                callListEntryToBeAdded.put("Name", "");
                callListEntryToBeAdded.put("CallNumber", callListEntry.getDst());
            }

            callListEntryToBeAdded.put("LoginID", loginID);
            // Date and Timestamp start with the same value; timeStampToDate later rewrites only
            // Date.
            callListEntryToBeAdded.put("Date", Long.toString(callListEntry.getCalldate()));
            callListEntryToBeAdded.put("Timestamp", Long.toString(callListEntry.getCalldate()));
            callListEntryToBeAdded.put("Duration", Long.toString(callListEntry.getDuration()));
            callListEntryToBeAdded.put("Source", callListEntry.getSrc());
            callListEntryToBeAdded.put("Destination", callListEntry.getDst());
            callListEntryToBeAdded.put("AccountID", "" + accountId);

            callListEntriesForUser.add(callListEntryToBeAdded);
        }



        return callListEntriesForUser;
    }

    /**
     * Translates the numeric inputs into filter settings: answered and incoming become true, false
     * or null, and sortBy picks a SortColumn. Code 6 and any value outside 1 to 7 fall back to
     * Name.
     */
    private CallListSelectFilter constructSelectFilter(int accountId, long from, long to, int callDirection, int callAnswer, boolean sortAscending, int sortBy) {
        CallListSelectFilter selectFilter = new CallListSelectFilter();

        selectFilter.setAccountId(accountId);
        selectFilter.setDateFrom(new Date(from));
        selectFilter.setDateUntil(new Date(to));

        switch (callAnswer)
        {
            case 1:
                selectFilter.setAnswered(true);
                break;
            case 2:
                selectFilter.setAnswered(false);
                break;
            default:
                selectFilter.setAnswered(null);
                break;
        }

        switch (callDirection) {
            case 1:
                selectFilter.setIncoming(true);
                break;
            case 2:
                selectFilter.setIncoming(false);
                break;
            default:
                selectFilter.setIncoming(null);
                break;
        }

        selectFilter.setSortAscending(sortAscending);

        CallListSelectFilter.SortColumn sortColumn;

        switch (sortBy) {
            case 1:
                sortColumn = CallListSelectFilter.SortColumn.CallDate;
                break;
            case 2:
                sortColumn = CallListSelectFilter.SortColumn.CalledNumber;
                break;
            case 3:
                sortColumn = CallListSelectFilter.SortColumn.CallerNumber;
                break;
            case 4:
                sortColumn = CallListSelectFilter.SortColumn.CallTime;
                break;
            case 5:
                sortColumn = CallListSelectFilter.SortColumn.Duration;
                break;
            case 7:
                sortColumn = CallListSelectFilter.SortColumn.AnsweredBy;
                break;
            default:
                sortColumn = CallListSelectFilter.SortColumn.Name;
                break;
        }

        selectFilter.setSortColumn(sortColumn);
        return selectFilter;
    }

    /**
     * Orders entry maps by one key chosen from sortBy, breaks ties by Date, and negates the result
     * for descending order.
     */
    class CallListEntriesComparator implements Comparator<HashMap<String, String>>
    {
        private String sortBy;
        boolean sortAscending;

        /**
         * Code 2 selects Destination, 3 selects Source, 5 selects Duration and 6 selects Name.
         * Codes 1 and 4, and any other value, sort by Date.
         */
        public CallListEntriesComparator(int sortBy, boolean sortAscending)
        {
            switch (sortBy)
            {
                case 1:
                    this.sortBy = "Date";
                    break;

                case 2:
                    this.sortBy = "Destination";
                    break;
                case 3:
                    this.sortBy = "Source";
                    break;
                case 4:
                    this.sortBy = "Date";
                    break;
                case 5:
                    this.sortBy = "Duration";
                    break;
                case 6:
                    this.sortBy = "Name";
                    break;
                default:
                    this.sortBy = "Date";
                    break;
            }
            this.sortAscending = sortAscending;
        }

        @Override
        public int compare(HashMap<String, String> callListEntry1, HashMap<String, String> callListEntry2)
        {
            int result;

            // primary sort; durations compare as numbers
            result = "Duration".equals(sortBy)
                    ? Long.compare(Long.parseLong(callListEntry1.get(sortBy)), Long.parseLong(callListEntry2.get(sortBy)))
                    : callListEntry1.get(sortBy).compareTo(callListEntry2.get(sortBy));
            // When the primary keys are equal and the primary key is not Date, the Date strings
            // are compared as the second key. For example, two entries with the same Source are
            // then ordered by their Date values.
            if (result == 0 && !sortBy.equalsIgnoreCase("Date")){
                // secondly sort by date
                result = callListEntry1.get("Date").compareTo(callListEntry2.get("Date"));
            }

            // invert result to turn Collections.sort into descending, if needed
            if (!sortAscending)
                result *= -1;

            return result;
        }


    }
}
