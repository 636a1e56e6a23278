package de.galvimex.starface.helpers;

import de.galvimex.starface.beans.PreparedStatementExpression;

import org.apache.commons.lang3.StringUtils;

/**
 * Search terms of the voicebox list.
 */
public final class VoiceBoxUtils {

	private VoiceBoxUtils() {
	}

	/**
	 * @return "" for a term that asks for everything (null, blank or "*"), else the trimmed term
	 */
	public static String checkSearchAll(String searchTerm) {
		String term = StringUtils.trimToEmpty(searchTerm);
		return "*".equals(term) ? "" : term;
	}

	/**
	 * Mailbox numbers hold digits only, so only a numeric term is searched in them.
	 *
	 * @return the expression's search term for a numeric term, else "" (which matches no mailbox)
	 */
	public static String sanitizeMailboxSearchTerm(String searchTerm, PreparedStatementExpression expression) {
		return StringUtils.isNumeric(searchTerm) ? expression.getSearchTerm() : "";
	}
}
