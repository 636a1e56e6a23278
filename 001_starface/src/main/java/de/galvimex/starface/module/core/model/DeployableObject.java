/*
 * Base for named, identifiable model objects that are serialized, deployed and checked for errors.
 * Each instance starts with a random UUID id, the simple name of its runtime class as its name,
 * and its creation time. Equality and hashing use only the id, while compareTo orders by name.
 * Errors and warnings share one list, and only errors set the erroneous flag; validate,
 * clearErrors and disable reset both. Subclasses supply afterLoad, beforeSave and getGUIString,
 * and several getters are marked as XML attributes for JAXB binding.
 */
package de.galvimex.starface.module.core.model;

import de.galvimex.commons.util.ComparableUtil;
import de.galvimex.commons.util.StringUtil;
import de.galvimex.starface.helpers.StringParameter;
import de.galvimex.starface.module.core.model.errors.BasicError;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public abstract class DeployableObject implements Serializable, Comparable<DeployableObject>, Validatable {

    private static final long serialVersionUID = -8601694504079629288L;

    private String name;

    private String description;

    private String descriptionURL;

    private String vendor;

    private String id;

    private boolean erroneous;

    private boolean disabled;

    /**
     * Holds errors and warnings together. The list instance is never replaced, and getErrors hands
     * out this same list, so changes made by callers show up here.
     */
    private final List<BasicError> errors = new ArrayList<BasicError>(0);

    private int specVersion;

    private String implVersion;

    private long createTime;

    private long version;

    /**
     * Defaults: the name is the runtime class's simple name, so a subclass Foo starts as "Foo".
     * The text fields are empty strings, implVersion stays null, specVersion and version stay 0,
     * and id is a fresh random UUID string.
     */
    public DeployableObject() {
        super();
        name = getClass().getSimpleName();
        description = "";
        descriptionURL = "";
        vendor = "";
        id = UUID.randomUUID().toString();
        createTime = System.currentTimeMillis();
    }

    public abstract void afterLoad() throws ModuleException;

    public abstract void beforeSave() throws ModuleException;

    @Override
    public void clearErrors() {
        errors.clear();
        erroneous = false;
    }

    @Override
    public void addError(final BasicError entry) {
        if (entry == null) {
            return;
        }
        // The entry's own level is overwritten, so a warning-level entry passed here is stored as
        // an error.
        entry.setLevel(BasicError.Level.ERROR);
        errors.add(entry);
        erroneous = true;
    }

    public void addError(final String msg) {
        addError(new BasicError(msg, BasicError.Level.ERROR));
    }

    public void addWarning(final BasicError entry) {
        if (entry == null) {
            return;
        }
        // Warnings go into the same list as errors but leave the erroneous flag untouched.
        entry.setLevel(BasicError.Level.WARNING);
        errors.add(entry);
    }

    public void addWarning(final String msg) {
        addWarning(new BasicError(msg, BasicError.Level.WARNING));
    }

    @Override
    public List<BasicError> getErrors() {
        return errors;
    }

    @Override
    public int compareTo(final DeployableObject o) {
        // Orders by name only, so two objects with different ids but the same name compare as 0
        // even though equals returns false.
        return ComparableUtil.compareStringNullAsNull(name, o.getName());

    }

    @Override
    public boolean isErroneous() {
        return erroneous;
    }

    @Override
    public String toString() {
        return id + "(" + name + ")";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the id feeds the hash, matching equals; a null id yields 31 * 1 + 0 = 31.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Any DeployableObject subclass is accepted here, so objects of different classes that
        // share an id are equal.
        if (!(obj instanceof DeployableObject)) {
            return false;
        }
        final DeployableObject other = (DeployableObject) obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public String getEscapedDescription() {
        String escapedDescription = StringUtil.zappHtmlTags(description);

        // Entities are escaped after the tag step; for example, a remaining "a & b" becomes "a
        // &amp; b".
        escapedDescription = StringEscapeUtils.escapeHtml4(escapedDescription);

        return escapedDescription;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    @XmlAttribute
    public String getVendor() {
        return vendor;
    }

    public void setVendor(final String vendor) {
        this.vendor = vendor;
    }

    @XmlAttribute(name = "id")
    public String getId() {
        return id;
    }

    public void setId(final String uid) {
        this.id = uid;
    }

    @XmlAttribute
    public int getSpecVersion() {
        return specVersion;
    }

    public void setSpecVersion(final int specVersion) {
        this.specVersion = specVersion;
    }

    @XmlAttribute
    public String getImplVersion() {
        return implVersion;
    }

    public void setImplVersion(final String implVersion) {
        this.implVersion = implVersion;
    }

    @XmlAttribute
    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(final long createTime) {
        this.createTime = createTime;
    }

    @Override
    public void validate() {
        // Clearing first means each validation run drops all earlier errors and warnings,
        // including ones added outside validate.
        clearErrors();
        // isEmpty treats both null and "" as missing, but a blank id such as a single space
        // passes.
        if (StringUtils.isEmpty(id)) {
            addError("No valid id on entity " + getName());
        }
    }

    public abstract String getGUIString();

    public String getEscapedGUIString() {
        return StringParameter.escapedHTMLString(getGUIString());
    }

    public String getDescriptionURL() {
        return descriptionURL;
    }

    public void setDescriptionURL(final String descriptionURL) {
        this.descriptionURL = descriptionURL;
    }

    @XmlAttribute
    public long getVersion() {
        return version;
    }

    public void setVersion(final long version) {
        this.version = version;
    }

    public boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(final boolean disabled) {
        this.disabled = disabled;
    }

    public void enable() {
        setDisabled(false);
    }

    public void disable() {
        setDisabled(true);
        // Clearing after disabling leaves a disabled object with no entries and not erroneous.
        clearErrors();
    }

    public String getHintName() {
        return getClass().getSimpleName();
    }

}
