// Stand-in for the PBX core: generates random passwords that follow a password policy.
package de.starface.core.component.security;

import java.security.SecureRandom;

/**
 * Passwords are letters and digits, as long as the policy's minimum length.
 */
public final class PasswordGenerator {

    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordGenerator() {
    }

    public static String generatePassword(IPasswordPolicy policy) {
        StringBuilder password = new StringBuilder(policy.getMinimumLength());
        for (int i = 0; i < policy.getMinimumLength(); i++) {
            password.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return password.toString();
    }
}
