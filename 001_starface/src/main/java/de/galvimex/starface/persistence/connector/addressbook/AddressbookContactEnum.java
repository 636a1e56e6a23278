/*
 * Lists the contact property kinds that have a validity check, each found by an exact alias
 * string. PHONE checks values against a character-class pattern, while EMAIL has no pattern and
 * uses the commons-validator email check.
 */
package de.galvimex.starface.persistence.connector.addressbook;

import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.validator.routines.EmailValidator;

public enum AddressbookContactEnum {

    /**
     * Accepts non-empty values made only of digits, "#", "*", brackets, "/", "-", "+", "|" and
     * spaces.
     */
    PHONE("phone", Pattern.compile("^[0-9#*()/\\-+| ]+$")),
    EMAIL("e-mail"),
    ;

    final String alias;
    Pattern pattern;

    AddressbookContactEnum(String alias, Pattern pattern) {
        this.alias = alias;
        this.pattern = pattern;
    }

    AddressbookContactEnum(String alias) {
        this.alias = alias;
    }

    /**
     * Matching is exact and case-sensitive; an unknown or null alias yields an empty Optional.
     */
    public static Optional<AddressbookContactEnum> from(String alias) {
        return Arrays.stream(AddressbookContactEnum.values()).filter(contactEnum -> contactEnum.alias.equals(alias)).findFirst();
    }

    public boolean isValid(String propertyValue) {
        // EMAIL is tested first because its pattern field is never set.
        if (EMAIL == this) {
            return EmailValidator.getInstance().isValid(propertyValue);
        }
        return pattern.matcher(propertyValue).matches();
    }
}
