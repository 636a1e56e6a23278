package de.galvimex.starface.beans;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns a list's search term and letter range into statement parameters: the search term into an
 * ILIKE pattern ("%term%", or "%" when blank) and a range such as "a-f" into a SIMILAR TO pattern
 * for lower-cased names ("[a-f]%", or "%" when blank).
 */
public class PreparedStatementExpression {

	private final String searchTerm;
	private final String alphabeticRange;

	public PreparedStatementExpression(String searchTerm, String rangeFromTo) {
		this.searchTerm = StringUtils.isBlank(searchTerm) ? "%" : "%" + searchTerm.trim() + "%";
		this.alphabeticRange = StringUtils.isBlank(rangeFromTo) ? "%" : "[" + rangeFromTo.trim().toLowerCase() + "]%";
	}

	public String getSearchTerm() {
		return searchTerm;
	}

	public String getAlphabeticRange() {
		return alphabeticRange;
	}
}
