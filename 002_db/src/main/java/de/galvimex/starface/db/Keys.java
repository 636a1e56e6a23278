/*
 * Holds the string keys of configuration properties as constants: Active Directory and external
 * SMTP credentials, and the HTTPS and SIPS settings of snom provisioning.
 */
package de.galvimex.starface.db;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Lombok makes the constructor private, so the class can't be instantiated from outside and serves
 * only as a holder of constants.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class Keys {

    public static final String AD_PASSWORD             = "active.directory.user.password";
    public static final String AD_USERNAME             = "active.directory.user.username";
    public static final String SMTP_PASSWORD           = "smtp.extern.auth.password";
    public static final String SMTP_USERNAME           = "smtp.extern.auth.username";
    public static final String AUTOPROV_SECURITY_SNOM_HTTPS = "autoprov.security.snom.https";
    public static final String AUTOPROV_SECURITY_SNOM_SIPS = "autoprov.security.snom.sips";
}
