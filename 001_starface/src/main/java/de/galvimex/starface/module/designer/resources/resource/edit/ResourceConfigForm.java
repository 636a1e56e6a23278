/*
 * Picks and backs the edit form for one file resource: createForm maps the resource's real file
 * extension, compared case-insensitively, to a sound, shell-script, Java or fallback form
 * subclass, and each form keeps its resource and names the tiles view that renders it. Every form,
 * whatever its kind, builds the same list of three sound-type entries at construction, each
 * flagged as not converted; the sound form later overwrites those flags from the resource.
 */
package de.galvimex.starface.module.designer.resources.resource.edit;

import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.core.model.resource.FileType;
import de.galvimex.starface.module.designer.resources.resource.edit.javaResource.JavaResourceConfigForm;
import de.galvimex.starface.module.designer.resources.resource.edit.scriptResource.ShellScriptResourceConfigForm;
import de.galvimex.starface.module.designer.resources.resource.edit.soundResource.ResourceTypeBean;
import de.galvimex.starface.module.designer.resources.resource.edit.soundResource.SoundResourceConfigForm;
import de.galvimex.starface.module.designer.resources.resource.edit.unknownResource.UnknownResourceConfigForm;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Base form for editing a file resource, used by a ConfigControl 
 * 
 */
public abstract class ResourceConfigForm {

	private final FileResource _resource;
	private List<ResourceTypeBean> soundTypes = new ArrayList<ResourceTypeBean>();
	
	/**
	 * Fixed order Asterisk, Snom, Tiptel; the sound form checks, converts and serializes the types
	 * in this order.
	 */
	private void provideSupportedResourceTypes() {
		this.soundTypes.add(addResourceTypeBean(FileType.ASTERISK_SOUND, Boolean.FALSE));
		this.soundTypes.add(addResourceTypeBean(FileType.SNOM_SOUND, Boolean.FALSE));
		this.soundTypes.add(addResourceTypeBean(FileType.TIPTEL_SOUND, Boolean.FALSE));
	}
	
	private ResourceTypeBean addResourceTypeBean(FileType fileType, boolean converted){
		ResourceTypeBean resourceTypeBean = new ResourceTypeBean();

		resourceTypeBean.setFileType(fileType);
		resourceTypeBean.setConverted(converted);
		
		return resourceTypeBean;
	}
	/**
	 * Creates the edit form matching the file extension of the given resource
	 */
	public static ResourceConfigForm createForm(FileResource resource) {
		// A null resource still yields a form, wrapped around a fresh empty FileResource, so
		// callers never get null back.
		if (resource == null) {
			return new UnknownResourceConfigForm(new FileResource());
		}

		String fileExtension = resource.getRealFileExtension();

		// Example: extension "WAV" matches here, while "ogg" falls through every branch to the
		// unknown form.
		if (StringUtils.equalsAnyIgnoreCase(fileExtension, "wav", "mp3", "gsm", "sln")) {
			return new SoundResourceConfigForm(resource);
		} else if (StringUtils.equalsAnyIgnoreCase(fileExtension, "sfsc")) {
			return new ShellScriptResourceConfigForm(resource);
		} else if (StringUtils.equalsAnyIgnoreCase(fileExtension, "class", "jar")) {
			return new JavaResourceConfigForm(resource);
		} else {
			return new UnknownResourceConfigForm(resource);
		}
	}

	/**
	 * The sound list is filled here, before any subclass constructor body runs, so subclasses can
	 * already read it.
	 */
	public ResourceConfigForm(FileResource resource) {
		this._resource = resource;
		this.provideSupportedResourceTypes();
	}

	/**
	 * @return the resource
	 */
	public final FileResource getResource() {
		return _resource;
	}
	
	public List<ResourceTypeBean> getSoundTypes() {
		return this.soundTypes;
	}
	
	/**
	 * Returns the tiles definition name for the view of this edit form
	 */
	public abstract String getTilesDefName();
}
