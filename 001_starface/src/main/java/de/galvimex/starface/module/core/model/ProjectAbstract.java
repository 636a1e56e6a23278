/*
 * Holds one ExecutableObject of type T and answers questions about file resources by asking that
 * object; getFileResourceForId passes its id to getFileResource unchanged.
 */
package de.galvimex.starface.module.core.model;

import de.galvimex.starface.module.core.model.resource.FileResource;

import java.util.List;

public abstract class ProjectAbstract<T extends ExecutableObject>  {
	private T object;
	
	public ProjectAbstract(T object){
		this.object = object;
	}
	
	public T getObject() {
		return this.object;
	}
	
	public List<FileResource> getFileResources() {
		return this.object.getFileResources();
	}
	
	public FileResource getFileResourceForId(String id) {
		return this.object.getFileResource(id);
	}
}
