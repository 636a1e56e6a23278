/*
 * Holds the resources shown on the module's resources page. init replaces the list with whatever
 * the project's getFileResources returns and then sorts that same list object by its name property
 * through PropertyComparator.
 */
package de.galvimex.starface.module.designer.resources.resourcesList;

import de.galvimex.commons.comparator.PropertyComparator;
import de.galvimex.starface.module.core.model.ModuleProject;
import de.galvimex.starface.module.core.model.resource.FileResource;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ResourceListForm {

	private List<FileResource> resources = new LinkedList<FileResource>();
	
	/**
	 * @return the resourceFiles
	 */
	public List<FileResource> getResources() {
		return resources;
	}
	
	/**
	 * @param r the resourceFiles to set
	 */
	public void setResources(List<FileResource> r) {
		resources = r;
	}

	public void init(ModuleProject moduleProject) {
		resources = moduleProject.getFileResources();
		
		/* order by name */
		Collections.sort(resources, new PropertyComparator("name",true));
	}
}
