/*
 * Wraps one module update offer for display and selection on an update page. The constructor reads
 * a module and its AvailableUpdate. It takes the name and id from the module when present,
 * otherwise from the update's module data. It parses the semicolon-separated change text into a
 * list and derives the disabled, custom and preselected update flags from the availability. After
 * construction only the update flag and locale can change; equality uses name, id and update, and
 * hashing uses name and update.
 */
package de.galvimex.starface.module.update;

import de.starface.license.manager.ws.generated.module.Availability;
import de.starface.license.manager.ws.generated.module.AvailableUpdate;
import de.galvimex.starface.module.core.ModuleUpdate;
import de.galvimex.starface.util.Message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ModuleEntry extends ModuleUpdate implements Serializable {

	private static final long serialVersionUID = 1L;

    private boolean update;

    private Integer revision;

    private String id;

    private String name;

    private boolean disabled;

    private boolean custom;


    /**
     * Unpacks a ModuleUpdate into the constructor's arguments. The available update must be
     * non-null, since the constructor dereferences it.
     */
    public static ModuleEntry createModuleEntry(ModuleUpdate moduleUpdate, Locale locale) {
        return new ModuleEntry(moduleUpdate.getModule(), moduleUpdate.getAvailableUpdate(), locale);
    }


    public ModuleEntry(de.galvimex.starface.module.core.model.Module module, AvailableUpdate availableUpdate, final Locale locale) {
        super(module, availableUpdate);

        // The field initializers further down run before this body. So changes and availability
        // already hold their defaults here and keep them unless the update data supplies values.
        this.locale = locale;

        if (availableUpdate.getModule() != null) {
            this.name = availableUpdate.getModule().getName();
            this.id = availableUpdate.getModule().getId();

            // The literal text "null" is treated as absent. A change text equal to it, ignoring
            // case, is skipped. Each token has a leading or trailing "null" stripped; this strip
            // is case-sensitive.
            String stupidNull = "null";

            String changedCSV = StringUtils.trimToEmpty(availableUpdate.getChanges());

            if (StringUtils.isNotEmpty(changedCSV) && !StringUtils.equalsIgnoreCase(changedCSV, stupidNull)) {

                // StringUtils.split drops empty tokens, so "a;;b" yields two changes. For example,
                // "null;Fixed crashnull" gives the token "null", which is skipped, and "Fixed
                // crashnull", which is stored as "Fixed crash".
                String[] changed = StringUtils.split(changedCSV, ";");

                this.changes = new ArrayList<>(changed.length);

                for (String change : changed) {

                    if (!StringUtils.equalsIgnoreCase(change, stupidNull)) {

                        if (change.startsWith(stupidNull))
                            change = change.substring(stupidNull.length());

                        if (change.endsWith(stupidNull))
                            change = change.substring(0, change.length() - stupidNull.length());

                        this.changes.add(change);
                    }
                }
            }
        }
        // A present module wins: its name localized for this locale and its id replace the values
        // read from the update's module data.
        if (module != null) {
            name = module.getLocalizedName(locale);
            id = module.getId();

        }

        // Revision stays null when the update carries no version.
        if (availableUpdate.getVersion() != null)
            revision = availableUpdate.getVersion().getRevision();
        
        availability = availableUpdate.getAvailability();

        // Every availability other than AVAILABLE disables the entry. MODULE_UNKNOWN also marks it
        // custom, so a custom entry is always disabled. Only enabled entries start preselected for
        // update.
        disabled = availableUpdate.getAvailability() != Availability.AVAILABLE;
        custom = availableUpdate.getAvailability() == Availability.MODULE_UNKNOWN;
        if (!disabled) {
            update = true;
        }
    }

    private List<String> changes = Collections.emptyList();
    private Availability availability = Availability.NOT_AVAILABLE;
    private Locale locale;

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getName() {
        return name;
    }


    public String getId() {
        return id;
    }

    public Integer getRevision() {
        return revision;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    @Override
    public String toString() {
        return "ModuleEntry [name=" + getName() + ", id=" + getId() + ", update=" + update + "]";
    }

    /**
     * Hashes the name and the update flag, both of which equal entries share. Because setUpdate
     * changes the hash, an entry must not be toggled while it sits in a hash-based collection.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getName() == null) ? 0 : getName().hashCode());
        result = prime * result + (update ? 1231 : 1237);
        result = prime * result + ((getName() == null) ? 0 : getName().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ModuleEntry other = (ModuleEntry) obj;
        if (getName() == null) {
            if (other.getName() != null)
                return false;
        } else if (!getName().equals(other.getName()))
            return false;
        if (update != other.update)
            return false;
        if (getId() == null) {
            if (other.getId() != null)
                return false;
        } else if (!getId().equals(other.getId()))
            return false;
        return true;
    }


    public boolean isDisabled() {
        return disabled;
    }


    public List<String> getChanges() {
        return changes;
    }

    public Availability getAvailability() {
        return availability;
    }

    /**
     * Hides only entries whose availability is NOT_REQUIRED; disabled entries are still shown.
     */
    public boolean isDisplay() {
        return !Availability.NOT_REQUIRED.equals(availability);
    }

    /**
     * Builds the key from the lowercased enum name; for example, MODULE_UNKNOWN gives
     * jsp.module.update.availability.module_unknown.
     */
    public String getAvailabilityResourceKey() {
        return "jsp.module.update.availability." + getAvailability().name().toLowerCase();
    }

    /**
     * Uses the locale passed in, not the stored one, and passes the module name and build version
     * as the two message arguments.
     */
    public String getAvailabilityMessage(Locale locale, String builVersion) {
        String resourceKey = getAvailabilityResourceKey();
        return Message.getMessage(locale, resourceKey, new Object[] { getName(), builVersion });
    }

    public boolean isCustom() {
        return custom;
    }
}
