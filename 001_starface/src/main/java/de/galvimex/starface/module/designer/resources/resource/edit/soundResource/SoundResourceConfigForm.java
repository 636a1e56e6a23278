/*
 * Edit form for wav, mp3, gsm and sln resources that tracks and triggers conversion into the three
 * sound types listed by the base form. On construction and after every conversion the flags are
 * reset to what the resource reports it supports; in between, the submitted form sets flags to
 * request conversions, and convertSoundType acts on them.
 */
package de.galvimex.starface.module.designer.resources.resource.edit.soundResource;

import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.core.model.resource.FileType;
import de.galvimex.starface.module.designer.resources.resource.edit.ResourceConfigForm;

import net.sf.json.JSONArray;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Edit form of a sound resource, converts it into the supported sound formats 
 * 
 */
public class SoundResourceConfigForm extends ResourceConfigForm {

	public SoundResourceConfigForm(FileResource resource) {
		super(resource);
		this.determinePresentVariants();
	}
	
	private void determinePresentVariants() {
		
		for (ResourceTypeBean entry : this.getSoundTypes()) {
			entry.setConverted(this.getResource().hasSupportForEncoding(entry.getFileType()));
		}
	}
		
	/**
	 * @see de.galvimex.starface.module.designer.resources.resource.edit.ResourceConfigForm#getTilesDefName()
	 */
	@Override
	public String getTilesDefName() {
		return "moduleDesigner.resources.resource.edit.sound";
	}

	/**
	 * Types already present are skipped; a requested type whose addSupportForEncoding returns
	 * false adds one conversion-failed message, and the loop goes on with the next type.
	 */
	public ActionMessages convertSoundType() {
		ActionMessages actionMessages = new ActionMessages();

		for (ResourceTypeBean entry : this.getSoundTypes()) {
			FileType fileType = entry.getFileType();
			boolean isCutrrentlyConverted = this.getResource().hasSupportForEncoding(fileType);

			if (isCutrrentlyConverted) {
				continue;
			}

			if (entry.isConverted()) {
				isCutrrentlyConverted = this.getResource().addSupportForEncoding(fileType);

				if (!isCutrrentlyConverted) {
					actionMessages.add("moduleDesigner.resources.resource.resourceFile", new ActionMessage("jsp.module.conversion.failed", "resourceFile"));
				}
			}
		}

		/* refresh the list */
		this.determinePresentVariants();

		return actionMessages;
	}

	/**
	 * Example output: one object per type in list order, such as
	 * [{ASTERISK_SOUND:true},{SNOM_SOUND:false},{TIPTEL_SOUND:false}].
	 */
	public JSONArray serializeSoundTypes() {
		JSONArray list = new JSONArray();
		for (ResourceTypeBean entry : this.getSoundTypes()) {
			list.add(entry.toJSON());
		}
		return list;
	}
}
