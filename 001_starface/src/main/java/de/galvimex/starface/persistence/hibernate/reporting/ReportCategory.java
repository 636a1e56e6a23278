/*
 * Report categories; ReportEntry reads and writes these by constant name.
 */
package de.galvimex.starface.persistence.hibernate.reporting;

public enum ReportCategory {
    SECURITY,
    BACKUP,
    ERROR,
    RAID,
    MANUAL,
    UPDATE,
    SYSTEMSTATE,
    EMAIL,
    LICENSING;
}
