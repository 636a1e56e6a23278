/*
 * Contract for an automatic correction: a display name, and an action that may throw.
 */
package de.galvimex.starface.module.core.model.errors.fixes;

public interface QuickFix
{

    void performFix() throws Exception;

    String getName();

}
