/*
 * Holds one report: subject, content, category, priority, timestamp, optional file attachments and
 * a set of tracking units. Category and priority are stored as enums but are exposed both as enum
 * values and as constant-name strings. The Positionable position is the priority's ordinal.
 * validate checks the required fields and logs why an entry is rejected.
 */
package de.galvimex.starface.persistence.hibernate.reporting;

import de.galvimex.starface.util.Positionable;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;

public class ReportEntry implements Serializable, Positionable {

	private static final long serialVersionUID = 1L;
	private int id;
	private String subject;
	private String content;
	private Date timestamp;
	private ReportCategory category;
	private ReportPriority priority;
	private List<File> attachments;
	/**
	 * Starts empty so that addReportTrackingUnit works on a new entry; setReportTrackingUnits
	 * replaces it with whatever set it is given.
	 */
	private Set<ReportTrackingUnit> reportTrackingUnits = new HashSet<>();

	public ReportEntry() {
		// Defaults to the time of construction; setTimestamp may overwrite it.
		this.timestamp = new Date();
	}

	public ReportEntry(String subject, String content, ReportCategory category, ReportPriority priority) {
		this();

		this.subject = subject;
		this.content = content;
		this.category = category;
		this.priority = priority;
	}

	@Override
	public int getPosition() {
		// Ordinals run FATAL=0 to HINT=4, so sorting by position puts FATAL first; a null priority
		// throws NullPointerException.
		return priority.ordinal();
	}

	@Override
	public void setPosition(int pos) {
		// Inverse of getPosition: 2 gives WARNING, and a value outside 0 to 4 throws
		// ArrayIndexOutOfBoundsException.
		priority = ReportPriority.values()[pos];
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		// The check is true only for an exact Date, so subclasses such as java.sql.Timestamp are
		// turned into a plain Date through Instant; null and plain Date are stored as given.
		if (timestamp != null && !timestamp.getClass().isAssignableFrom(Date.class)) {
			this.timestamp = Date.from(timestamp.toInstant());
		} else {
			this.timestamp = timestamp;
		}
	}

	public String getCategory() {
		// A missing category is returned as null rather than throwing.
		if (category == null) {
			return null;
		}

		return category.name();
	}

	public ReportCategory getCategoryEnum() {
		return category;
	}

	public void setCategory(String category) {
		// valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
		// null.
		this.category = ReportCategory.valueOf(category);
	}

	public void setCategoryEnum(ReportCategory category) {
		this.category = category;
	}

	public String getPriority() {
		if (priority == null) {
			return null;
		}

		return priority.name();
	}

	public ReportPriority getPriorityEnum() {
		return priority;
	}

	public void setPriority(String priority) {
		// Same rules as setCategory: an unknown name or null throws.
		this.priority = ReportPriority.valueOf(priority);
	}

	public void setPriorityAsEnum(ReportPriority priority) {
		this.priority = priority;
	}

	public List<File> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<File> attachments) {
		this.attachments = attachments;
	}

	public Set<ReportTrackingUnit> getReportTrackingUnits() {
		return reportTrackingUnits;
	}

	public void setReportTrackingUnits(Set<ReportTrackingUnit> events) {
		this.reportTrackingUnits = events;
	}

	public void addReportTrackingUnit(ReportTrackingUnit event) {
		this.reportTrackingUnits.add(event);
	}

	@Override
	public String toString() {
		return "ReportEntry [id=" + id + ", subject=" + subject + ", content=" + content + ", timestamp=" + timestamp
				+ ", category=" + category + ", priority=" + priority + ", attachments=" + attachments + ", events=" + reportTrackingUnits + "]";
	}

	/**
	 * Checks category, then priority, then subject, and stops at the first failure, logging it
	 * with the entry's text. A whitespace-only subject passes, since isEmpty is used, and content,
	 * timestamp and attachments are not checked.
	 */
	public boolean validate(Logger log) {
		if (category == null) {
			log.error("Report invalid. Category is null. " + this);
			return false;
		}

		if (priority == null) {
			log.error("Report invalid. priority is null. " + this);
			return false;
		}

		if (StringUtils.isEmpty(subject)) {
			log.error("Report invalid. Subject is empty. " + this);
			return false;
		}

		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ReportEntry that = (ReportEntry) o;
		// Compares all instance fields, including timestamp, attachments and tracking units.
		return Objects.equals(this.id, that.id) &&
				Objects.equals(this.subject, that.subject) &&
				Objects.equals(this.content, that.content) &&
				Objects.equals(this.timestamp, that.timestamp) &&
				this.category == that.category &&
				this.priority == that.priority &&
				Objects.equals(this.attachments, that.attachments) &&
				Objects.equals(this.reportTrackingUnits, that.reportTrackingUnits);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares.
		return Objects.hash(id, subject, content, timestamp, category, priority, attachments, reportTrackingUnits);
	}
}
