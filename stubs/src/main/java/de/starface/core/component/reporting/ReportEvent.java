// Stand-in for the PBX core: an event that puts an entry into the system report.
package de.starface.core.component.reporting;

/**
 * The entry is the caller's report entry object.
 */
public class ReportEvent {

    private final Object reportEntry;

    public ReportEvent(Object reportEntry) {
        this.reportEntry = reportEntry;
    }

    @Override
    public String toString() {
        return "ReportEvent[" + reportEntry + "]";
    }
}
