package de.galvimex.starface.persistence.databean.statistic;

import java.util.Date;

/**
 * One value of a statistic over time: the start of its time block and the number counted in it
 * (calls, or minutes as a fraction).
 */
public class TimedStatisticObject {
  private Date date;
  private double number;

  public TimedStatisticObject() {
  }

  public TimedStatisticObject(Date date) {
    this.date = date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public double getNumber() {
    return number;
  }

  public void setNumber(double number) {
    this.number = number;
  }
}
