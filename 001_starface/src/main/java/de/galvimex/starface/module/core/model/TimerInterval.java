/*
 * Lists the repeat intervals a timer can have, and pairs each with a resource key for its display
 * text; getName returns the constant's name.
 */
package de.galvimex.starface.module.core.model;

public enum TimerInterval {
    Once("jsp.module.timer.once"),
    Year("jsp.module.timer.year"),
    Month("jsp.module.timer.month"),
    Week("jsp.modules.timer.week"),
    Day("jsp.module.timer.day"),
    Hour("jsp.module.timer.hour"),
    Minute("jsp.module.timer.minute"),
    Second("jsp.module.text.timer.second");

    private final String resourceKey;

    public String getName() {
        return name();
    }

    TimerInterval(String resourceKey) {
        this.resourceKey = resourceKey;
    }

    public String getResourceKey() {
        return resourceKey;
    }
}
