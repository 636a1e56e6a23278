/*
 * Models a named, typed variable for JAXB/JSP pages whose value is either a literal or, when
 * valueByReference is set, an id that points to something else. Identity rests only on a random
 * UUID id, which drives equals, hashCode and toString, while compareTo sorts by name. The full
 * constructor takes the default value and the allowed values from the VariableType. After a copy,
 * idChangesAfterCopy rewrites a reference value through a map of old to new ids, such as the old
 * ids that changeId hands back.
 */
package de.galvimex.starface.module.core.model;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@XmlRootElement(name = "variable")
public class Variable implements Serializable, Comparable<Variable> {

    private static final long serialVersionUID = 1L;

    private String id;

    private String name = "";
    private VariableType type = VariableType.STRING;
    /**
     * These flags say in which modes a value may be given; valueByValueAllowed also decides
     * whether createDefaultValue yields a type default or an empty string.
     */
    private boolean valueByReferenceAllowed = true;
    private boolean valueByValueAllowed = true;

    private String value = "";
    /**
     * When true, idChangesAfterCopy treats value as an id to remap, not as a literal.
     */
    private boolean valueByReference = true;

    private String description;
    private Set<AccessMode> accessRights;
    /**
     * Starts empty, not null, so an instance from the no-argument constructor still returns a list
     * from getPossibleValues.
     */
    private List<String> possibleValues = new ArrayList<>(0);
    private List<String> guiHints;
    private String label;

    private boolean visible = true;

    /**
     * Keeps the template's id, so the copy is equal to the template under equals and hashCode. The
     * possibleValues list is shared, not copied, because the getter returns the field itself.
     * Access rights, GUI hints, label and visibility are not taken over, so visible stays true.
     */
    public Variable(Variable template) {
        this.name = template.getName();
        this.type = template.getType();
        this.valueByReferenceAllowed = template.getValueByReferenceAllowed();
        this.valueByValueAllowed = template.getValueByValueAllowed();
        this.value = template.value;
        this.valueByReference = template.valueByReference;
        this.id = template.getId();
        this.description = template.getDescription();
        this.possibleValues = template.getPossibleValues();
    }

    public Variable(String name, VariableType type) {
        this(name, type, true, true);
    }

    public Variable(String name, VariableType type, boolean valueByReferenceAllowed, boolean valueByValueAllowed) {
        this(name, type, valueByReferenceAllowed, valueByValueAllowed, true);
    }

    /**
     * The description argument is stored as given, as a key.
     */
    public Variable(String name, String descriptionKey, VariableType type, boolean valueByReferenceAllowed, boolean valueByValueAllowed, boolean visible) {
        this(name, type, valueByReferenceAllowed, valueByValueAllowed, visible);
        this.description = descriptionKey;
    }

    /**
     * The allow-flags and the type must be assigned before createDefaultValue runs, because that
     * method reads them.
     */
    public Variable(String name, VariableType type, boolean valueByReferenceAllowed, boolean valueByValueAllowed, boolean visible) {
        Validate.notNull(name, "name=null");
        Validate.notNull(type, "type=null");

        this.name = name;
        this.type = type;
        this.valueByReferenceAllowed = valueByReferenceAllowed;
        this.valueByValueAllowed = valueByValueAllowed;
        this.visible = visible;

        // Each construction draws a fresh id, so two variables built with the same arguments are
        // still unequal.
        this.id = UUID.randomUUID().toString();
        this.value = createDefaultValue();
        // The type returns null when it has no literals, hence the fallback to an empty list.
        // Copying into a new ArrayList keeps later edits to this list away from the type's
        // collection.
        if (type.getPossibleValues() != null) {
            this.possibleValues = new ArrayList<>(type.getPossibleValues());
        } else {
            possibleValues = new ArrayList<>(0);
        }
    }

    public Variable(String name) {
        this(name, VariableType.STRING, true, true);
    }

    /**
     * Every variable which is used to fill JAXB/jsp pages need a
     * non-parameterized constructor.
     */
    public Variable() {
    }

    /**
     * Ersetzt die aktuelle ID durch eine neu generierte.
     *
     * @return Die alte ID der Variablen.
     */
    public String changeId() {
        // Because equals and hashCode use only the id, this changes the variable's identity. Take
        // it out of hash-based collections before the call and put it back afterwards.
        String old = this.id;
        this.id = UUID.randomUUID().toString();
        return old;
    }

    /**
     * The value depends on the type only when values may be given directly. For example, NUMBER
     * gives "0" and BOOLEAN gives "false", but NUMBER with valueByValueAllowed false gives "".
     * Every other type gives "".
     */
    public String createDefaultValue() {
        String val = "";
        if (valueByValueAllowed) {
            switch (getType()) {
            case BOOLEAN:
                val = "false";
                break;
            case NUMBER:
                val = "0";
                break;
            default:
                break;
            }
        }
        return val;
    }

    public boolean isValueBlank() {
        return StringUtils.isBlank(this.value);
    }

    @Override
    public int hashCode() {
        // Only the id takes part, which matches equals; a null id hashes to 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Variable)) {
            return false;
        }
        Variable other = (Variable) obj;
        // Two variables whose ids are both null count as equal, whatever their names or values.
        if (this.id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return id + "[" + name + "]";
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        // The constructors enforce the same non-null rule.
        Validate.notNull(name, "name=null");
        this.name = name;
    }

    @XmlAttribute
    public VariableType getType() {
        return type;
    }

    public void setType(VariableType variableTypeEnum) {
        // A null type becomes OBJECT, so getType never returns null after this setter.
        if (variableTypeEnum == null) {
            variableTypeEnum = VariableType.OBJECT;
        }
        this.type = variableTypeEnum;
    }

    @XmlAttribute
    public boolean getValueByReferenceAllowed() {
        return valueByReferenceAllowed;
    }

    public void setValueByReferenceAllowed(boolean referencedValuesAllowed) {
        this.valueByReferenceAllowed = referencedValuesAllowed;
    }

    public int compareTo(Variable var) {
        // The order is by name while equality is by id, so two distinct variables with the same
        // name compare as 0. A null name on either side throws a NullPointerException.
        return this.name.compareTo(var.name);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @XmlAttribute
    public boolean getValueByValueAllowed() {
        return valueByValueAllowed;
    }

    public void setValueByValueAllowed(boolean valueByValueAllowed) {
        this.valueByValueAllowed = valueByValueAllowed;
    }

    @XmlAttribute
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlAttribute
    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @XmlAttribute
    public boolean getValueByReference() {
        return valueByReference;
    }

    public void setValueByReference(boolean valueByReference) {
        this.valueByReference = valueByReference;
    }

    public void setValue(String variableValue) {
        this.value = variableValue;
    }

    public String getValue() {
        return this.value;
    }

    public Set<AccessMode> getAccessRights() {
        return accessRights;
    }

    public void setAccessRights(Set<AccessMode> accessRights) {
        this.accessRights = accessRights;
    }

    /**
     * Left out of XML binding; the values are instead filled from the type when the full
     * constructor runs.
     */
    @XmlTransient
    public List<String> getPossibleValues() {
        return possibleValues;
    }

    public void setPossibleValues(List<String> possibleValues) {
        this.possibleValues = possibleValues;
    }

    public List<String> getGuiHints() {
        return guiHints;
    }

    public void setGuiHints(List<String> guiHints) {
        this.guiHints = guiHints;
    }

    @XmlAttribute
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void idChangesAfterCopy(Map<String, String> changes) {
        // Only a non-blank reference value is remapped. For example, value "a1" with changes {"a1"
        // -> "b2"} becomes "b2". A value that has no entry, or that maps to a blank id, stays
        // unchanged.
        if (getValueByReference() && !isValueBlank()) {
            String newId = changes.get(getValue());
            if (StringUtils.isNotBlank(newId)) {
                setValue(newId);
            }
        }
    }
}
