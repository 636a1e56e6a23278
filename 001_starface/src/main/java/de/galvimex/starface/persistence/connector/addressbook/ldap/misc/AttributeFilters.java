package de.galvimex.starface.persistence.connector.addressbook.ldap.misc;

import com.unboundid.ldap.sdk.Filter;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

import org.apache.commons.lang3.StringUtils;

public class AttributeFilters {
	private AttributeFilters() {
	}

	/**
	 * The placement of "*" picks the filter kind. "*son" gives ends-with, "Jo*" gives starts-with
	 * and "*o*" gives contains. A term without stars gives equality, or contains when fuzzy. A
	 * blank term or a lone "*" only tests presence.
	 */
	public static Filter createAttributeFilter(String attribute, String searchTerm, boolean fuzzy) {
		BiFunction<String, String, Filter> filterCreator;

		if (StringUtils.isBlank(searchTerm) || searchTerm.equals("*")) {
			// just check if the attribute is present
			searchTerm = "";
			filterCreator = (attr, ignored) -> Filter.createPresenceFilter(attr);
		} else {
			// use some real filter
			if (searchTerm.startsWith("*") && !searchTerm.endsWith("*")) {
				filterCreator = Filter::createSubFinalFilter;
			} else if (!searchTerm.startsWith("*") && searchTerm.endsWith("*")) {
				filterCreator = Filter::createSubInitialFilter;
			} else if (searchTerm.startsWith("*") && searchTerm.endsWith("*")) {
				filterCreator = (attr, value) -> Filter.createSubAnyFilter(attr, value);
			} else if (fuzzy) {
				// search regardless of "*"
				filterCreator = (attr, value) -> Filter.createSubAnyFilter(attr, value);
			} else {
				// no "*" in search term prevents the search for a substring
				filterCreator = Filter::createEqualityFilter;
			}
		}

		// strip off any "*" (if any)
		searchTerm = StringUtils.removeStart(searchTerm, "*");
		// Only one leading and one trailing "*" are removed here.
		searchTerm = StringUtils.removeEnd(searchTerm, "*");

		return filterCreator.apply(attribute, searchTerm);
	}

	/**
	 * Creates a filter using the given information with some additional subtleties.
	 * <p>
	 * Search terms with one or more * are transformed accordingly.
	 */
	public static Filter createAttributeFilterForPhoneNumber(String attribute, String searchTerm, boolean fuzzy) {
		// strip off all leading and trailing *
		searchTerm = StringUtils.stripStart(searchTerm, "*");
		searchTerm = StringUtils.stripEnd(searchTerm, "*");

		// Inner stars split the number into ordered fragments. For example, "+49*123*45" becomes
		// ["+49", "123", "45"].
		List<String> phoneNumberParts = Arrays.asList(searchTerm.split("\\*"));

		// A single fragment matches the end of the number, or any position when fuzzy.
		if (phoneNumberParts.size() == 1) {
			if (fuzzy) {
				return Filter.createSubAnyFilter(attribute, phoneNumberParts.getFirst());
			} else {
				return Filter.createSubFinalFilter(attribute, phoneNumberParts.getFirst());
			}
		} else if (phoneNumberParts.size() > 1) {
			if (fuzzy) {
				String[] middleTerms = phoneNumberParts.toArray(new String[0]);
				return Filter.createSubAnyFilter(attribute, middleTerms);
			} else {
				String[] middleTerms = phoneNumberParts.subList(0, phoneNumberParts.size() - 1).toArray(new String[0]);
				String lastTerm = phoneNumberParts.getLast();
				// The fragments must appear in order, with the last one at the end of the value.
				// There is no initial part, so the value may start with anything.
				return Filter.createSubstringFilter(attribute, null, middleTerms, lastTerm);
			}
		} else {
			return createAttributeFilter(attribute, searchTerm, fuzzy);
		}
	}
}
