/*
 * Answers the resource tab's Ajax requests with JSON instead of a page. Each action first runs the
 * matching base Control action, which changes the conversation-scoped ResourcesForm. execute then
 * builds a JSON object from that form plus the action errors and messages, stores it through
 * setJSONproperty and dispatches "success". prepareJSON renders each resource as an HTML list
 * entry and, when something is selected, adds the selected resource's editor data under a type
 * key.
 */
package de.galvimex.starface.module.designer.resources;

import de.galvimex.starface.gui.component.ModuleComponent;
import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.designer.resources.resource.edit.javaResource.JavaResourceConfigForm;
import de.galvimex.starface.module.designer.resources.resource.edit.soundResource.SoundResourceConfigForm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Dieser Controller ist für die Ajax-Anfragen auf den Resourcen-Actions gedacht.
 */
public class AjaxControl extends Control
{


    public AjaxControl()
    {
    }


    @Override
    public String execute()
    {
        // The parent's result is not used; only the "success" dispatch below is returned.
        super.execute();
        // JSON-Antwort aufbauen
        setJSONproperty(prepareJSON(super.getResourcesForm(), getActionErrors(), getActionMessages()));
        return dispatch("success");
    }


    public JSONObject prepareJSON(ResourcesForm resourcesForm, final Collection<String> errors, final Collection<String> messages)
    {
        JSONObject obj = new JSONObject();
        FileResource selectedFileResource = resourcesForm.getResource().getResource();
        // The "list" and "config" keys are only written when a resource is selected.
        if (selectedFileResource != null)
        {
            List<String> al = new ArrayList<String>();
            for (FileResource fileResource : resourcesForm.getResourceList().getResources())
            {
                ModuleComponent comp = new ModuleComponent();
                comp.setId(fileResource.getId());
                comp.setType("resource");
                comp.setCaption(fileResource.getName());
                // Entries are matched by id, so only the entry whose id equals the selected one
                // gets "true"; all others get "false".
                comp.setSelected(Boolean.toString(StringUtils.equals(fileResource.getId(), selectedFileResource.getId())));
                al.add(comp.getHTML());
            }
            obj.put("list", al);
            JSONObject config = new JSONObject();
            if (!resourcesForm.getResourceList().getResources().isEmpty())
            {
                config = new JSONObject();
                config.put("id", selectedFileResource.getId());
                config.put("name", selectedFileResource.getName());
                // The type follows the same class checks as ResourcesForm.getResourceType. Sound
                // edits also send their serialized sound types as "data", while the other edits
                // send the real file extension.
                if (resourcesForm.getResource().getEdit() instanceof SoundResourceConfigForm)
                {
                    SoundResourceConfigForm soundEdit = (SoundResourceConfigForm) resourcesForm.getResource().getEdit();
                    config.put("data", soundEdit.serializeSoundTypes());
                    config.put("type", "sound");
                }
                else if (resourcesForm.getResource().getEdit() instanceof JavaResourceConfigForm)
                {
                    config.put("type", "java");
                    config.put("extension", resourcesForm.getResource().getEdit().getResource().getRealFileExtension());
                }
                else
                {
                    config.put("type", "unknow");
                    config.put("extension", resourcesForm.getResource().getEdit().getResource().getRealFileExtension());
                }
                obj.put("config", config);
            }
        }
        // These four keys are set on every call, with or without a selection.
        obj.put("resourceType", resourcesForm.getResourceType());
        obj.put("realFileExtension", resourcesForm.getResource().getEdit().getResource().getRealFileExtension());
        obj.put("actionErrors", errors);
        obj.put("actionMessages", messages);
        return obj;
    }


    @Override
    public String selectResource()
    {
        // The base selection runs first so that execute serializes the updated form; the base's
        // view name is replaced by the JSON result.
        super.selectResource();
        return execute();
    }


    @Override
    public String removeResource()
    {
        // Same pattern as selectResource: the base removal changes the form, then the JSON is
        // built from the changed state.
        super.removeResource();
        return execute();
    }


}
