/*
 * Holds one sound format entry of a resource edit form: the file type and whether the resource
 * has, or should get, that encoding. toJSON emits a single key, the enum constant name, mapped to
 * the flag.
 */
package de.galvimex.starface.module.designer.resources.resource.edit.soundResource;

import de.galvimex.starface.module.core.model.resource.FileType;

import net.sf.json.JSONObject;

public class ResourceTypeBean {
	private FileType fileType;
	private boolean converted;

	public FileType getFileType() {
		return fileType;
	}

	public void setFileType(FileType fileType) {
		this.fileType = fileType;
	}

	public boolean isConverted() {
		return converted;
	}

	public void setConverted(boolean converted) {
		this.converted = converted;
	}
	
	public JSONObject toJSON() {
		JSONObject data = new JSONObject();
		data.put(this.fileType.name(), this.converted);
		
		return data;
	}

}
