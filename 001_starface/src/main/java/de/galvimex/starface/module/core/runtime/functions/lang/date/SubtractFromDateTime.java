/*
 * Moves a millisecond timestamp back by a number of calendar units and returns the new timestamp.
 * execute resolves the unit label to a Calendar field through getField, then calls Calendar.add
 * with the negated amount on a lenient calendar in the default time zone, so larger fields carry
 * as needed.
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

@Function( description = "Decrements a date/time object by a specific number of a time unit" )
public class SubtractFromDateTime implements IBaseExecutable
{
	private static final String YEAR = "Year";
	private static final String MONTH = "Month";
	private static final String DAY = "Day";
	private static final String HOUR = "Hour";
	private static final String MINUTE = "Minute";
	private static final String SECOND = "Second";
	
	@InputVar( label = "Date/time"
			 , description = "Given date/time to decrement."
			 , type = VariableType.DATE_TIME
			 , valueByValueAllowed = false )
	public long dateTime;
	
	@InputVar( label = "Amount", description = "This positive number sets how many times the unit will be subtracted."  )
	public int amount;
	
	@InputVar( label = "Unit", possibleValues = {YEAR,MONTH,DAY,HOUR,MINUTE,SECOND} )
	public String unit = YEAR;
	
	@OutputVar( label = "Result", description = "The decremented date object.", type = VariableType.DATE_TIME )
	public long resultDateTime;
	
	@Override
	public void execute( IRuntimeEnvironment context ) throws Exception {
		
		// An unrecognised unit leaves the result equal to the input because of this seed value.
		this.resultDateTime = this.dateTime;
		
		int field = this.getField( this.unit );
		if( field < 0 ) return;
		
		java.util.Calendar cal = java.util.GregorianCalendar.getInstance();
		cal.setTimeInMillis( this.dateTime );
		cal.setLenient( true );
		
		// add carries into larger fields and pins the day to the target month's length: 31 March
		// minus 1 Month is the last day of February, and a negative amount moves forward instead.
		cal.add( field, -this.amount );
		this.resultDateTime = cal.getTimeInMillis();
	}

	/**
	 * Exact, case-sensitive, null-tolerant match of the unit label; anything else yields -1 and
	 * skips the calculation.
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
