/*
 * A mutable date-time value edited one field at a time. Each getter and setter loads _date into
 * the instance's Calendar, reads or sets one field, and setters write the result back. The value
 * starts at epoch 0. Fields follow the default time zone and Calendar's lenient rules. clone goes
 * through serialization, which is why readObject rebuilds the transient calendar.
 */
package de.galvimex.starface.module.ui;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Simple date representation consisting of day, month, year, hour and minute 
 *
 */
public class DateTimeBean implements Serializable, Cloneable {
	private static final long serialVersionUID = -9182406856421563216L;
	private Date _date = new Date(0);
	/**
	 * Not serialized, so it must be recreated after deserialization.
	 */
	private transient Calendar _cal = Calendar.getInstance();

	public DateTimeBean() {
		super();
		_date = new Date(0);
	}

	// the transient calendar is not restored by deserialization (used by clone)
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Without this, _cal would be null in a clone or deserialized copy, and every field getter
		// or setter would throw.
		_cal = Calendar.getInstance();
	}


	public int getDay() {
		_cal.setTime(_date);
		return _cal.get(Calendar.DAY_OF_MONTH);
	}

	public void setDay(int day) { 
		_cal.setTime(_date);
		// Out-of-range values roll over under the lenient calendar: setDay(32) in a 31-day month
		// moves to day 1 of the next month.
		_cal.set(Calendar.DAY_OF_MONTH, day);
		_date = _cal.getTime();		
	}
	
	public int getMonth() {
		_cal.setTime(_date);
		// Calendar.MONTH is zero-based, so January is 0 and December is 11; setMonth(12) rolls
		// into January of the next year.
		return _cal.get(Calendar.MONTH);
	}

	public void setMonth(int month) { 
		_cal.setTime(_date);
		_cal.set(Calendar.MONTH, month);
		_date = _cal.getTime();		
	}
	
	public int getHour() {
		_cal.setTime(_date);
		return _cal.get(Calendar.HOUR_OF_DAY);
	}

	public void setHour(int hour) { 
		_cal.setTime(_date);
		_cal.set(Calendar.HOUR_OF_DAY, hour);
		_date = _cal.getTime();		
	}

	public int getMinute() {
		_cal.setTime(_date);
		return _cal.get(Calendar.MINUTE);
	}

	public void setMinute(int minute) { 
		_cal.setTime(_date);
		_cal.set(Calendar.MINUTE, minute);
		_date = _cal.getTime();		
	}
	public int getYear() {
		_cal.setTime(_date);
		return _cal.get(Calendar.YEAR);
	}

	public void setYear(int year) { 
		_cal.setTime(_date);
		_cal.set(Calendar.YEAR, year);
		_date = _cal.getTime();		
	}

	public Date getDate() {
		// Date is mutable, so a copy is returned and callers cannot alter the internal value;
		// setDate copies its argument the same way, which also requires it to be non-null.
		return (Date)_date.clone();
	}

	public void setDate(Date startDate) { 
		_date = (Date)startDate.clone();
	}

	@Override
	public DateTimeBean clone() {
		// Produces a deep copy through serialization, and readObject gives the copy its own
		// calendar.
		return SerializationUtils.clone(this);				
	}
	
	@Override
	public int hashCode() {
		// Hash and equality depend only on _date; the calendar is ignored.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_date == null) ? 0 : _date.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DateTimeBean other = (DateTimeBean) obj;
		if (_date == null) {
			if (other._date != null)
				return false;
		} else if (!_date.equals(other._date))
			return false;
		return true;
	}


	@Override
	public String toString() {
		// The month is printed zero-based and the minute without padding, so March at 14:07
		// appears as "…/2/… 14:7", followed by a newline and Date's own text.
		return getDay()+"/"+getMonth()+"/"+getYear()+" "+getHour()+":"+getMinute()+"\n"+getDate();
	}

}
