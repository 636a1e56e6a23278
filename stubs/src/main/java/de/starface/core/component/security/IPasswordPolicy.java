// Stand-in for the PBX core: the rules that a generated or chosen password must follow.
package de.starface.core.component.security;

public interface IPasswordPolicy {

    int getMinimumLength();
}
