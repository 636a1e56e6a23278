/*
 * Represents a validation message with text, an optional info key, a severity Level and a list of
 * quick fixes. The object is serializable, but the quick-fix list is transient and so is lost in
 * serialization. getQuickFixes and addQuickFix both create the list on demand, so after
 * deserialization it comes back empty instead of null. getWarningLevel folds a list of errors into
 * one number for the worst severity.
 */
package de.galvimex.starface.module.core.model.errors;

import de.galvimex.starface.module.core.model.errors.fixes.QuickFix;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class BasicError implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Level {
        ERROR("jsp.module.core.logEntry.error"),
        WARNING("jsp.module.core.logEntry.warning");

        private final String resourceKey;

        private Level(String resourceKey) {
            this.resourceKey = resourceKey;
        }

        public String getResourceKey() {
            return resourceKey;
        }

        public String getName() {
            return name();
        }
    }

    private String text;
    private String infoKey;
    private Level level;
    private transient List<QuickFix> quickFixes;

    public BasicError(String text, Level level) {
        this.text = text;
        this.level = level;
    }

    public BasicError(String text, String infoKey, Level level) {
        this.text = text;
        this.infoKey = infoKey;
        this.level = level;
    }

    /**
     * Returns the live list rather than a copy, so callers may add to it directly; it is never
     * null.
     */
    public List<QuickFix> getQuickFixes() {
        if (quickFixes == null) {
            quickFixes = new LinkedList<>();
        }
        return this.quickFixes;
    }

    public void addQuickFix(QuickFix fix) {
        if (quickFixes == null) {
            quickFixes = new LinkedList<>();
        }
        quickFixes.add(fix);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public String getInfoKey() {
        return infoKey;
    }

    public void setInfoKey(String infoKey) {
        this.infoKey = infoKey;
    }

    /**
     * Maps ERROR to 2 and WARNING to 1, then takes the maximum. An empty list gives 0, and e.g.
     * [WARNING, ERROR, WARNING] gives 2. An entry with a null level throws NullPointerException at
     * the switch.
     */
    public static int getWarningLevel(List<BasicError> warnings) {
        return warnings.stream().mapToInt(entry -> {
            switch (entry.getLevel()) {
                case ERROR:
                    return 2;

                case WARNING:
                    return 1;

                default:
                    return 0;
            }
        }).max().orElse(0);
    }

}
