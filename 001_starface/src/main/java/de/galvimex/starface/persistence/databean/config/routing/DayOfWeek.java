/*
 * Weekday constants ordered Sunday first: ordinal 0 is SUNDAY, 6 is SATURDAY.
 */
package de.galvimex.starface.persistence.databean.config.routing;

public enum DayOfWeek
{
	SUNDAY,
	MONDAY,
	TUESDAY,
	WEDNESDAY,
	THURSDAY,
	FRIDAY,
	SATURDAY;
}
