/*
 * Lists the visibility levels with their display resource keys; Deprecated carries an empty key.
 */
package de.galvimex.starface.module.core.model;

public enum Visibility {
    Public("jsp.module.core.visibility.public"),
    Private("jsp.module.core.visibility.private"),
    Deprecated("");

    private final String resourceKey;

    Visibility(String resourceKey) {
        this.resourceKey = resourceKey;
    }

    public String getResourceKey() {
        return resourceKey;
    }
}
