package de.galvimex.starface.module.core.model.entryPoint;

import de.galvimex.starface.module.core.model.ObjectReference;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;
import java.util.UUID;

/**
 * A way into a module: binds a named trigger (RPC, timer, call stage, service, life cycle) to the
 * function it starts. The subclasses are the XML root elements listed in the module descriptor.
 */
public abstract class EntryPoint implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id = UUID.randomUUID().toString();

    private String name;

    private ObjectReference functionReference;

    protected EntryPoint() {
    }

    protected EntryPoint(String name, ObjectReference functionReference) {
        this.name = name;
        this.functionReference = functionReference;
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

    public ObjectReference getFunctionReference() {
        return functionReference;
    }

    public void setFunctionReference(ObjectReference functionReference) {
        this.functionReference = functionReference;
    }

    /**
     * Id of the started function, or null without a function reference.
     */
    public String getReferencedFunctionId() {
        return functionReference == null ? null : functionReference.getTargetId();
    }
}
