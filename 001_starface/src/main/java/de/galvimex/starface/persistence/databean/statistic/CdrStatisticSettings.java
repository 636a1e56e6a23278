/*
 * Adds a statistic type and a time category id to the export settings, and decides whether a chart
 * period counts as holding calls.
 */
package de.galvimex.starface.persistence.databean.statistic;

import java.util.Objects;

import org.jfree.data.time.RegularTimePeriod;

public class CdrStatisticSettings extends CdrExportSettings {

  private static final long serialVersionUID = -5954160136328397907L;
  
  public int getStatisticType() {
    return statisticType;
  }

  public void setStatisticType(int statisticType) {
    this.statisticType = statisticType;
  }

  int statisticType;
  int timeCategoryId;

    /**
     * Replaces the inherited zero ids with -1 and -2, and picks time category 2, which is the Hour
     * entry in TimeCategoryList.
     */
    public CdrStatisticSettings() {
      this.accountId = -1;
      this.groupAccountId = -2;
      this.timeCategoryId = 2;
    }

    public int getTimeCategoryId() {
      return timeCategoryId;
    }

    public void setTimeCategoryId(int timeCategoryId) {
      this.timeCategoryId = timeCategoryId;
    }

    public boolean isCallWithinPeriod(RegularTimePeriod regularTimePeriod, long numberOfCalls) {
      // True only when numberOfCalls is above 0 and the period starts before the selected range's
      // end. A missing range or end date means there is no upper limit. Zero calls always give
      // false.
      if (numberOfCalls > 0 && (Objects.isNull(getSelectedTimeRange()) || Objects.isNull(getSelectedTimeRange().getEndDate()) || 
    		  regularTimePeriod.getStart().compareTo(getSelectedTimeRange().getEndDate().getTime()) < 0))
        return true;
      else
        return false;
    }
}
