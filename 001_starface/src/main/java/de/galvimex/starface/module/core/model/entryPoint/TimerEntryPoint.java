/*
 * Models an entry point tied to a timer. It holds a String reference to a timer and one to a
 * variable, both written as XML attributes through their getters, and both start as null until
 * set.
 */
package de.galvimex.starface.module.core.model.entryPoint;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TimerEntryPoint extends EntryPoint {

    private static final long serialVersionUID = 1L;

    private String referencedTimer;

    private String referencedVariable;

    @XmlAttribute
    public String getReferencedTimer() {
        return referencedTimer;
    }

    public void setReferencedTimer(String referencedTimer) {
        this.referencedTimer = referencedTimer;
    }

    @XmlAttribute
    public String getReferencedVariable() {
        return referencedVariable;
    }

    public void setReferencedVariable(String referencedVariable) {
        this.referencedVariable = referencedVariable;
    }

}
