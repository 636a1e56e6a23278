/*
 * Offers a fixed static set of three time categories (minute, hour and day) and looks one up by
 * id.
 */
package de.galvimex.starface.persistence.databean.statistic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;

public class TimeCategoryList implements Serializable {

  private static final long serialVersionUID = -7038433752700348477L;
  /**
   * Static, so every instance and the lookup share one list. getCategoryList returns it directly,
   * and changes made there reach all callers.
   */
  static List<TimeCategory> categoryList = new ArrayList<>();
  static {
    categoryList.add(new TimeCategory(1, Minute.class,
        "de.easywe.databeans.config.statistic.TimeCategory.captionMinute", false, 1));
    categoryList.add(new TimeCategory(2, Hour.class,
        "de.easywe.databeans.config.statistic.TimeCategory.captionHour", true, 60));
    // A day spans 24*60 = 1440 minutes. Only the hour entry starts out selected.
    categoryList.add(new TimeCategory(3, Day.class,
        "de.easywe.databeans.config.statistic.TimeCategory.captionDay", false, 24*60));
  }

  public static TimeCategory getCategoryForId(int categoryId) {
    // Returns the first entry whose id matches, or null for any id other than 1, 2 or 3.
    return categoryList.stream().filter(timeCategory -> timeCategory.getId() == categoryId).findFirst().orElse(null);
  }

  public List<TimeCategory> getCategoryList() {
    return categoryList;
  }

}
