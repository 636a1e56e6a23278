// Stand-in for the PBX core: a function key of a user's phones with its attributes (e.g. the account ids it watches).
package de.starface.domainobjects.mutables;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import de.starface.domainobjects.enums.FunctionkeyType;
import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A key with a null id is not stored yet. The attribute set must be modifiable.
 */
@Data
@AllArgsConstructor
public class FunctionkeyBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private Integer version;
    private Integer accountId;
    private String name;
    private int position;
    private FunctionkeyType keytype;
    private Set<FunctionkeyAttributeBean> attributes;

    /**
     * The new attribute carries the key's id.
     */
    public void addAttribute(String attribute) {
        attributes.add(new FunctionkeyAttributeBean(null, null, id, attribute));
    }

    public void removeAttribute(String attribute) {
        attributes.removeIf(a -> Objects.equals(a.getAttribute(), attribute));
    }

    /**
     * Equal content: account, name, position, type and attribute values; ids and versions are
     * not compared.
     */
    public boolean softEquals(FunctionkeyBean other) {
        return other != null
                && Objects.equals(accountId, other.accountId)
                && Objects.equals(name, other.name)
                && position == other.position
                && keytype == other.keytype
                && attributeValues().equals(other.attributeValues());
    }

    private Set<String> attributeValues() {
        return attributes.stream().map(FunctionkeyAttributeBean::getAttribute).collect(Collectors.toSet());
    }

    @Data
    @AllArgsConstructor
    public static class FunctionkeyAttributeBean implements Serializable {

        private static final long serialVersionUID = 1L;

        private Integer id;
        private Integer version;
        private Integer functionkeyId;
        private String attribute;
    }
}
