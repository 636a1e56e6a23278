/*
 * Report priorities; ReportEntry uses each ordinal as its position, with FATAL at 0.
 */
package de.galvimex.starface.persistence.hibernate.reporting;

public enum ReportPriority {
	FATAL,
	CRITICAL,
	WARNING,
	INFO,
	HINT;
}
