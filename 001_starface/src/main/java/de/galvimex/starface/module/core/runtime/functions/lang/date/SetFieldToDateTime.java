/*
 * Overwrites one calendar field of a millisecond timestamp and returns the adjusted timestamp.
 * execute resolves the unit label to a Calendar field via getField, turns a one-based month into
 * Calendar's zero-based month, clamps negatives to zero, then sets the field on a lenient calendar
 * in the default time zone.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.date;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

@Function( description = "Sets a field of a date/time object to a specified value." )
public class SetFieldToDateTime implements IBaseExecutable
{
	private static final String YEAR = "Year";
	private static final String MONTH = "Month";
	private static final String DAY = "Day";
	private static final String HOUR = "Hour";
	private static final String MINUTE = "Minute";
	private static final String SECOND = "Second";
	
	@InputVar( label = "Date/time", type = VariableType.DATE_TIME, valueByValueAllowed = false )
	public long dateTime;
	
	@InputVar( label = "Value", description = "The value to be set." )
	public int value;
	
	@InputVar( label = "Unit", description = "The time unit of the value." , possibleValues = {YEAR,MONTH,DAY,HOUR,MINUTE,SECOND} )
	public String unit = YEAR;
	
	@OutputVar( label = "Result"
			  , description = "A new date/time object with the adjusted value."
			  , type = VariableType.DATE_TIME )
	public long resultDateTime;
	
	@Override
	public void execute( IRuntimeEnvironment context ) throws Exception {
		
		// Seeding the result with the input means an unrecognised unit returns the timestamp
		// unchanged.
		this.resultDateTime = this.dateTime;
		
		int field = this.getField( this.unit );
		if( field < 0 ) return;

		// Calendar months are zero-based
		switch( field )
		{
			case Calendar.MONTH:
				// This decrements the input field itself; Month 3 becomes 2, which is Calendar's
				// March.
				this.value--;
				break;
			default:
				break;
		}
		if( this.value < 0 ) this.value = 0;
		
		java.util.Calendar cal = java.util.GregorianCalendar.getInstance();
		cal.setTimeInMillis( this.dateTime );
		// Lenient mode lets out-of-range values roll over instead of failing: Hour 25 gives 01:00
		// on the following day, and Day 0 gives the last day of the previous month.
		cal.setLenient( true );
		
		cal.set( field, this.value );
		this.resultDateTime = cal.getTimeInMillis();
	}
	
	/**
	 * Matching is exact and case-sensitive; StringUtils.equals tolerates null, so a null or
	 * unknown label yields -1.
	 */
	private int getField( String name )
	{
		if( StringUtils.equals( YEAR, name ) )
			return Calendar.YEAR;
		else if( StringUtils.equals( MONTH, name ) )
			return Calendar.MONTH;
		else if( StringUtils.equals( DAY, name ) )
			return Calendar.DATE;
		else if( StringUtils.equals( HOUR, name ) )
			return Calendar.HOUR_OF_DAY;
		else if( StringUtils.equals( MINUTE, name ) )
			return Calendar.MINUTE;
		else if( StringUtils.equals( SECOND, name ) )
			return Calendar.SECOND;
		else
			return -1;
	}
}
