/*
 * Holds the serializable filter choices for a fax journal: account id, incoming and success flags,
 * output FileType, range category, time range id, an account restriction string, a fax folder
 * restriction, a selected TimeRange, a RangeList, a category, and start and end dates split into
 * day, month and year ints. Its date fields and defaults follow the same pattern as
 * CdrExportSettings, but it is a separate class and uses an int account id rather than a long. The
 * accessors store and return values without checks.
 */
package de.galvimex.starface.persistence.databean.statistic;

import de.starface.integration.uci.java.v30.values.FaxListEntryFolder;
import de.galvimex.starface.persistence.helper.RangeList;
import de.galvimex.starface.persistence.helper.TimeRange;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class FaxJournalSettings implements Serializable {

  private static final long serialVersionUID = 8563312130875071177L;
	int accountId;
    int incoming;
    int success;
    FileType fileType;
    int rangeCategory;
    int timeRangeId;
    int endDay;
    int endMonth;
    int endYear;
    int startDay;
    int startMonth;
    int startYear;
    String accountRestriction;
    /**
     * The constructor leaves this null, so readers of getFolderRestriction must handle the case
     * where no folder is set.
     */
    FaxListEntryFolder folderRestriction;
    TimeRange selectedTimeRange;
    /**
     * Built with the object and never reassigned. getRangeList returns this one instance for
     * in-place changes.
     */
    RangeList rangeList = new RangeList();
    int category;

    public FaxJournalSettings() {
      // Defaults are: no account restriction (an empty string, not null), CSV output, success and
      // incoming at 2, and time range id 1. The call-record settings leave that id at 0.
      accountRestriction = "";
      fileType = FileType.CSV;
      success = 2;
      incoming = 2;
      timeRangeId = 1;

      // The date defaults come from one Calendar instance and give a span from day 1 of the
      // current month to today. Months are zero-based Calendar.MONTH values, so day 15 of the
      // fourth month is stored as 15/3.
      Calendar calendar = GregorianCalendar.getInstance();
      category = 0;
      endDay = calendar.get(Calendar.DAY_OF_MONTH);
      endMonth = calendar.get(Calendar.MONTH);
      endYear = calendar.get(Calendar.YEAR);
      incoming = 2;
      // selectedTimeRange is non-null from construction until a caller sets something else.
      selectedTimeRange = new TimeRange();
      startDay = 1;
      startMonth = endMonth;
      startYear = endYear;
    }


    /**
     * Swaps in a new, empty TimeRange and drops any range chosen earlier. The range list and dates
     * stay unchanged.
     */
    public void init() {
      selectedTimeRange = new TimeRange();
    }

    public int getAccountId() {
      return accountId;
    }
    public void setAccountId(int accountId) {
      this.accountId = accountId;
    }
    public int getIncoming() {
      return incoming;
    }
    public void setIncoming(int incoming) {
      this.incoming = incoming;
    }

	public int getSuccess() {
		return success;
	}

	public void setSuccess(int success) {
		this.success = success;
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

    public FileType getFileType() {
      return fileType;
    }

    /**
     * Accepts any value, including null. The CSV set by the constructor is only a starting value.
     */
    public void setFileType(FileType fileType) {
      this.fileType = fileType;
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

      /**
       * @return the rangeList
       */
      public RangeList getRangeList() {
        return this.rangeList;
      }

      public String getAccountRestriction() {
        return accountRestriction;
      }

      public void setAccountRestriction(String accountRestriction) {
        this.accountRestriction = accountRestriction;
      }

      public FaxListEntryFolder getFolderRestriction() {
        return folderRestriction;
      }

      public void setFolderRestriction(FaxListEntryFolder folderRestriction) {
        this.folderRestriction = folderRestriction;
      }

      /**
       * @return the category
       */
      public int getCategory() {
        return this.category;
      }

      /**
       * @param category1 the category to set
       */
      public void setCategory(final int category1) {
        this.category = category1;
      }


      /**
       * @return the endDay
       */
      public int getEndDay() {
        return this.endDay;
      }

      /**
       * @param endDay the endDay to set
       */
      public void setEndDay(final int endDay) {
        this.endDay = endDay;
      }

      /**
       * @return the endMonth
       */
      public int getEndMonth() {
        return this.endMonth;
      }

      /**
       * @param endMonth the endMonth to set
       */
      public void setEndMonth(final int endMonth) {
        this.endMonth = endMonth;
      }

      /**
       * @return the endYear
       */
      public int getEndYear() {
        return this.endYear;
      }

      /**
       * @param endYear the endYear to set
       */
      public void setEndYear(final int endYear) {
        this.endYear = endYear;
      }

      /**
       * @return the startDay
       */
      public int getStartDay() {
        return this.startDay;
      }

      /**
       * @param startDay the startDay to set
       */
      public void setStartDay(final int startDay) {
        this.startDay = startDay;
      }

      /**
       * @return the startMonth
       */
      public int getStartMonth() {
        return this.startMonth;
      }

      /**
       * @param startMonth the startMonth to set
       */
      public void setStartMonth(final int startMonth) {
        this.startMonth = startMonth;
      }

      /**
       * @return the startYear
       */
      public int getStartYear() {
        return this.startYear;
      }

      /**
       * @param startYear the startYear to set
       */
      public void setStartYear(final int startYear) {
        this.startYear = startYear;
      }

}
