package de.galvimex.starface.persistence.hibernate.reporting;

import java.io.Serializable;

/**
 * A unit of tracking attached to a ReportEntry. The report keeps them in a set.
 */
public class ReportTrackingUnit implements Serializable {
	private static final long serialVersionUID = 1L;
}
