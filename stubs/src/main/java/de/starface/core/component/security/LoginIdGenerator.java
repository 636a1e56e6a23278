// Stand-in for the PBX core: generates random login ids for new accounts.
package de.starface.core.component.security;

import java.security.SecureRandom;

/**
 * A login id is a number of six digits without a leading zero; the caller checks that it is
 * unused.
 */
public final class LoginIdGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    private LoginIdGenerator() {
    }

    public static String generateLoginId() {
        return String.valueOf(100000 + RANDOM.nextInt(900000));
    }
}
