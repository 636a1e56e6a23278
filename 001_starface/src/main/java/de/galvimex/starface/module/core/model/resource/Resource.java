package de.galvimex.starface.module.core.model.resource;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * Named data of a module or instance (file, timer, list, map). Resources are kept in sets and are
 * equal when their ids are, so an instance's copy of a module resource matches the original.
 */
public abstract class Resource implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id = UUID.randomUUID().toString();

    private String name;

    protected Resource() {
    }

    protected Resource(String name) {
        this.name = name;
    }

    @XmlAttribute
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The value a variable bound to this resource gets at run time.
     */
    public abstract Object getRuntimeValue();

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof Resource other && Objects.equals(id, other.id));
    }
}
