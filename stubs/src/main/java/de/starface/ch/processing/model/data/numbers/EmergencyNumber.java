// Stand-in for the PBX core: an emergency number with the locations it is routed for.
package de.starface.ch.processing.model.data.numbers;

import java.util.LinkedHashMap;
import java.util.Map;

import de.starface.ch.processing.model.data.PhoneNumber;

import lombok.Setter;

public class EmergencyNumber extends PhoneNumber {

    /**
     * A location of an emergency number, known by its id.
     */
    public interface Location {
        Integer getId();
    }

    private final String name;
    @Setter
    private NumberFunction function;
    private final Map<Integer, Location> locations = new LinkedHashMap<>();

    public EmergencyNumber(String number, String name) {
        super(number);
        this.name = name;
    }

    /**
     * A location with the same id replaces the earlier one.
     */
    public void addLocation(Location location) {
        locations.put(location.getId(), location);
    }

    /**
     * @return the location with the id, or null
     */
    @SuppressWarnings("unchecked")
    public <L extends Location> L getLocation(Integer id) {
        return (L) locations.get(id);
    }
}
