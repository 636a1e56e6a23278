package de.galvimex.starface.frontend.addressbook.form;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

/**
 * A column header of the contact import template. A plain header names a field, for example
 * "mobile". A header of the form "short dial[mobile]" names a field and the field it belongs to.
 */
@Getter
public class TemplateContactHeader {

	private static final Pattern FIELD_FOR = Pattern.compile("(.*?)\\s*\\[(.*)]");

	private final String fieldName;
	private final String fieldFor;

	private TemplateContactHeader(String fieldName, String fieldFor) {
		this.fieldName = fieldName;
		this.fieldFor = fieldFor;
	}

	public static TemplateContactHeader fromString(String header) {
		Matcher matcher = FIELD_FOR.matcher(header.trim());
		if (matcher.matches()) {
			return new TemplateContactHeader(matcher.group(1), matcher.group(2).trim());
		}
		return new TemplateContactHeader(header.trim(), null);
	}
}
