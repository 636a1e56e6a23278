package de.galvimex.starface.module.designer.development.function.edit.componentLibrary;

import de.galvimex.commons.comparator.PropertyComparator;
import de.galvimex.starface.module.core.model.ExecutableObject;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Ein Wrapper für Pakete. Die Klasse hält sämtliche Komponenten in sich
 *
 */
public class PackageWrapper 
{

	/**
	 * Keyed by component id in insertion order, so the order passed to setComponents is the
	 * display order. A duplicate id replaces the earlier component but keeps its first position.
	 */
	private final Map<String, ExecutableObject> components = new LinkedHashMap<>();
	@Getter @Setter
	private String id;
	@Getter @Setter
	private String label;
	@Getter @Setter
	private String description;
	@Getter @Setter
	private boolean extended;
	
	/**
	 * Returns a component by its id or null if the id is null or if no component
	 * with a matching id exists.
	 * 
	 * @param id
	 *            component id
	 * @return component or null
	 */
	public ExecutableObject getComponentById(String id)
	{
		return components.get(id);
	}

	/**
	 * All components contained in this package.
	 * 
	 * @return components
	 */
	public List<ExecutableObject> getComponents()
	{
		// Returns a copy; changes to it do not affect the package.
		return new LinkedList<>(components.values());
	}
	
	public void setComponents(List<? extends ExecutableObject> components)
	{
		setComponents(components, true);
	}
	
	public void setComponents(List<? extends ExecutableObject> components, boolean orderByName) 
	{
		if (orderByName) {
			// Sorts the caller's list in place, so that list must be mutable.
			components.sort(new PropertyComparator<>("name", true));
		}
        
        // Replaces all previous components.
        this.components.clear();
        for (ExecutableObject object : components) 
        {
        	this.components.put(object.getId(), object);
        }
    }
}
