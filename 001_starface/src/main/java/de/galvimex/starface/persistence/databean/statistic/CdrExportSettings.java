/*
 * Holds the serializable filter choices for a call-record export: account and group account ids, a
 * category and range category, a time range id, a selected TimeRange, a RangeList, and start and
 * end dates kept as separate day, month and year ints. The constructor fills in the dates so that
 * the default span runs from day 1 of the current month up to today. CdrStatisticSettings builds
 * on these fields. All other members store and return values without validation.
 */
package de.galvimex.starface.persistence.databean.statistic;

import de.galvimex.starface.persistence.helper.RangeList;
import de.galvimex.starface.persistence.helper.TimeRange;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CdrExportSettings implements Serializable {

  private static final long serialVersionUID = -1201733803469830650L;
    long accountId;
    long groupAccountId;

    int category;
    int rangeCategory;
    int timeRangeId;
    /**
     * Created once with the object and never replaced, since no setter exists. getRangeList hands
     * out this same instance, so callers change it in place.
     */
    RangeList rangeList = new RangeList();
    int endDay;
    /**
     * Months hold Calendar.MONTH values, which are zero-based, so 0 is January and 11 is December.
     * Days and years are stored as read.
     */
    int endMonth; 
    int endYear;
    int incoming;
    int startDay;
    int startMonth;
    int startYear;
    TimeRange selectedTimeRange;
    
    /**
     * Discards any time range already selected and puts a fresh TimeRange in its place, as the
     * constructor does. The dates and range list stay untouched.
     */
    public void init() {
      selectedTimeRange = new TimeRange();
    }

    public CdrExportSettings() {
        // Reads the clock once, so the end day, month and year all come from one moment. For
        // example, built on day 15 of month index 2, the range runs from 1/2 to 15/2 of the same
        // year.
        Calendar calendar = GregorianCalendar.getInstance();
        category = 0;
        endDay = calendar.get(Calendar.DAY_OF_MONTH);
        endMonth = calendar.get(Calendar.MONTH);
        endYear = calendar.get(Calendar.YEAR);
        // incoming starts at 2 and category at 0. The account ids, range category and time range
        // id keep Java's default of 0 until set.
        incoming = 2;
        selectedTimeRange = new TimeRange();
        
        startDay = 1;
        // Start month and year copy the end values, so the default range never reaches back into
        // an earlier month.
        startMonth = endMonth;
        startYear = endYear;
    }
    
    public long getAccountId() {
      return accountId;
    }
    public void setAccountId(long accountId) {
      this.accountId = accountId;
    }
    public int getIncoming() {
      return incoming;
    }
    public void setIncoming(int incoming) {
      this.incoming = incoming;
    }

    /**
     * @return the selectedTimeRange
     */
    public TimeRange getSelectedTimeRange() {
      return this.selectedTimeRange;
    }

    /**
     * @param selTimeRange
     *          the selectedTimeRange to set
     */
    public void setSelectedTimeRange(final TimeRange selTimeRange) {
      this.selectedTimeRange = selTimeRange;
    }

    public long getGroupAccountId() {
      return groupAccountId;
    }

    public void setGroupAccountId(long groupAccountId) {
      this.groupAccountId = groupAccountId;
    }

    public int getCategory() {
      return category;
    }

    public void setCategory(int category) {
      this.category = category;
    }

    public int getRangeCategory() {
      return rangeCategory;
    }

    public void setRangeCategory(int rangeCategory) {
      this.rangeCategory = rangeCategory;
    }

    public int getTimeRangeId() {
      return timeRangeId;
    }

    public void setTimeRangeId(int timeRangeId) {
      this.timeRangeId = timeRangeId;
    }

    /**
     * @return the rangeList
     */
    public RangeList getRangeList() {
      return this.rangeList;
    }

    /**
     * @return the endDay
     */
    public int getEndDay() {
      return this.endDay;
    }

    /**
     * @param end_day the endDay to set
     */
    public void setEndDay(final int end_day) {
      this.endDay = end_day;
    }

    /**
     * @return the endMonth
     */
    public int getEndMonth() {
      return this.endMonth;
    }

    /**
     * @param end_month the endMonth to set
     */
    public void setEndMonth(final int end_month) {
      this.endMonth = end_month;
    }

    /**
     * @return the endYear
     */
    public int getEndYear() {
      return this.endYear;
    }

    /**
     * @param end_year the endYear to set
     */
    public void setEndYear(final int end_year) {
      this.endYear = end_year;
    }

    /**
     * @return the startDay
     */
    public int getStartDay() {
      return this.startDay;
    }

    /**
     * @param start_day the startDay to set
     */
    public void setStartDay(final int start_day) {
      this.startDay = start_day;
    }

    /**
     * @return the startMonth
     */
    public int getStartMonth() {
      return this.startMonth;
    }

    /**
     * @param start_month the startMonth to set
     */
    public void setStartMonth(final int start_month) {
      this.startMonth = start_month;
    }

    /**
     * @return the startYear
     */
    public int getStartYear() {
      return this.startYear;
    }

    /**
     * @param start_year the startYear to set
     */
    public void setStartYear(final int start_year) {
      this.startYear = start_year;
    }
}
