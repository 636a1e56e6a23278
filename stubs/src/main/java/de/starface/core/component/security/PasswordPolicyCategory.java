// Stand-in for the PBX core: the kinds of passwords that have a password policy.
package de.starface.core.component.security;

public enum PasswordPolicyCategory {
    SIP
}
