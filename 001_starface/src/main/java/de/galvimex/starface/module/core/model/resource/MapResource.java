package de.galvimex.starface.module.core.model.resource;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of strings, kept in insertion order. Each run gets its own copy, so a function changing
 * the map does not change the resource.
 */
@XmlRootElement(name = "map")
public class MapResource extends Resource {

    private static final long serialVersionUID = 1L;

    private Map<String, String> map = new LinkedHashMap<>();

    @XmlElement(name = "entries")
    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }

    @Override
    public Object getRuntimeValue() {
        return new LinkedHashMap<>(map);
    }
}
