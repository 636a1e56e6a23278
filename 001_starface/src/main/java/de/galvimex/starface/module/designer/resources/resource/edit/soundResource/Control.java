/*
 * Handles the sound resource edit form: the inherited execute always validates the module, since
 * update returns true. convert reads the edit form from the conversation's resources form,
 * converts into each requested sound type, stores failure messages as errors and answers with the
 * JSON result built from the resources form and the current errors and messages.
 */
package de.galvimex.starface.module.designer.resources.resource.edit.soundResource;

import de.galvimex.starface.module.designer.resources.AjaxControl;
import de.galvimex.starface.module.designer.resources.ResourcesForm;
import de.galvimex.starface.module.designer.resources.resource.edit.ConfigControl;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

import org.apache.struts.action.ActionMessages;

/**
 * Control for the edit form of a sound resource 
 * 
 */
public class Control extends ConfigControl<SoundResourceConfigForm> {

	private ResourcesForm resourcesForm;

	@Override
	public boolean update() {
		return true;
	}

	public String convert() {
		// The cast relies on the selected resource's edit form being a sound form, which
		// createForm gives only for wav, mp3, gsm and sln.
		SoundResourceConfigForm edit = (SoundResourceConfigForm) resourcesForm.getResource().getEdit();

		ActionMessages actionMessages = edit.convertSoundType();

		saveErrors(actionMessages);

		this.setJSONproperty(new AjaxControl().prepareJSON(resourcesForm, this.getActionErrors(), this.getActionMessages()));

		return "JSON";
	}

	@In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.resources", nested = true)
	public void setResourcesFormForm(ResourcesForm resourcesForm) {
		this.resourcesForm = resourcesForm;
	}

	public ResourcesForm getResourcesForm() {
		return this.resourcesForm;
	}

}
