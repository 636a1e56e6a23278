package de.galvimex.starface.module.core.model.resource;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of strings. Each run gets its own copy, so a function changing the list does not change
 * the resource.
 */
@XmlRootElement(name = "list")
public class ListResource extends Resource {

    private static final long serialVersionUID = 1L;

    private List<String> values = new ArrayList<>();

    @XmlElement(name = "value")
    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    @Override
    public Object getRuntimeValue() {
        return new ArrayList<>(values);
    }
}
