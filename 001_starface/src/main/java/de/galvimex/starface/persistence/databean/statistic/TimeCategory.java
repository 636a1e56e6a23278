/*
 * Describes one time granularity for statistics: an id, a message resource key, a JFreeChart time
 * period class, a selected flag, and the length of one unit in minutes.
 */
package de.galvimex.starface.persistence.databean.statistic;

import java.io.Serializable;

public class TimeCategory implements Serializable {
  private static final long serialVersionUID = 5685928242683249556L;
  int id;
  String resourceKey;
  Class<?> jfreeTime;
  boolean selected;
  /**
   * Set only through the constructor, since there is no setter. TimeCategoryList uses 1, 60 and
   * 1440.
   */
  int minutes;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public Class<?> getJfreeTime() {
    return jfreeTime;
  }

  public void setJfreeTime(Class<?> jfreeTime) {
    this.jfreeTime = jfreeTime;
  }

  public String getResourceKey() {
    return resourceKey;
  }

  public void setResourceKey(String resourceKey) {
    this.resourceKey = resourceKey;
  }

  public TimeCategory(int id, Class<?> jfreeTime, String resourceKey, boolean selected, int minutes) {
    super();
    this.id = id;
    this.resourceKey = resourceKey;
    this.jfreeTime = jfreeTime;
    this.selected = selected;
    this.minutes = minutes;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected1) {
    this.selected = selected1;
  }

  public int getMinutes() {
    return minutes;
  }
}
