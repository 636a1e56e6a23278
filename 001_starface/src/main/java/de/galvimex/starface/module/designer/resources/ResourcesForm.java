/*
 * Keeps the state of the resources tab: a pane slider layout, the list of the project's file
 * resources, the form for the selected resource and an upload form. init reloads the list from the
 * project and hands the selection on to the resource form. selectResource and
 * selectFirstAvailableResource change the selection and then call init again with the project
 * stored by the last init. getResourceType reports the selected resource's kind to the client,
 * derived from the class of its edit form.
 */
package de.galvimex.starface.module.designer.resources;

import de.galvimex.starface.module.core.model.ModuleProject;
import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.designer.resources.resource.ResourceForm;
import de.galvimex.starface.module.designer.resources.resource.edit.javaResource.JavaResourceConfigForm;
import de.galvimex.starface.module.designer.resources.resource.edit.soundResource.SoundResourceConfigForm;
import de.galvimex.starface.module.designer.resources.resourcesList.ResourceListForm;
import de.galvimex.starface.viewhelpers.PaneSliderBean;
import de.galvimex.starface.viewhelpers.PaneSliderForm;

import java.util.List;

public class ResourcesForm extends PaneSliderForm
{
    private final ResourceListForm resourceListForm = new ResourceListForm();
    private final ResourceForm resourceForm = new ResourceForm();
    private ResourceUploadForm uploadForm = new ResourceUploadForm();
    private boolean openUploadPopup;
    /**
     * Currently chosen resource; it stays null when the project has no resources.
     */
    FileResource selectedResource;
    /**
     * Project from the last init, reused by both select methods.
     */
    ModuleProject moduleProject;


    public ResourcesForm()
    {
        preparePaneSlider();
    }


    @Override
    protected void initPaneSlider(PaneSliderBean paneSlider)
    {
        paneSlider.setSliderSize(8);
        paneSlider.setId("moduleDesigner.resources.paneSlider");
        paneSlider.setUrl("/admin/module/designer/resources.control!callback.action");
        paneSlider.setActive(true);
        paneSlider.getPane1().setWidth("200px");
        paneSlider.getPane1().setClassName("white borderdark");
        paneSlider.getPane1().setStatic(true);
        paneSlider.getPane2().setClassName("borderdark");
        paneSlider.getPane2().setWidth(null);
    }


    public ResourceForm getResource()
    {
        return resourceForm;
    }


    public ResourceListForm getResourceList()
    {
        return resourceListForm;
    }


    public ResourceUploadForm getUploadForm()
    {
        return uploadForm;
    }


    public void setUploadForm(ResourceUploadForm resourceUploadForm)
    {
        this.uploadForm = resourceUploadForm;
    }


    public void init(ModuleProject moduleProject)
    {
        this.moduleProject = moduleProject;
        resourceListForm.init(moduleProject);
        FileResource activeResource = resourceForm.getResource();
        // If the resource form still shows the selected resource, the selection is looked up again
        // by id in the project. After a reload, it then refers to the project's current object
        // instead of the old one.
        if (activeResource != null && activeResource.equals(selectedResource)) // Pojo
                                                                               // neuladen
        {
            selectedResource = moduleProject.getFileResourceForId(activeResource.getId());
        }
        // A missing selection falls back to the first resource. With an empty list it stays null,
        // and the resource form is initialised with null.
        if (selectedResource == null && !resourceListForm.getResources().isEmpty())
        {
            selectedResource = resourceListForm.getResources().get(0);
        }
        resourceForm.init(selectedResource);
    }


    public boolean isResourceSelected(String id)
    {
        // Precondition: a resource is selected and id is not null, since both are dereferenced
        // here.
        return id.equals(selectedResource.getId());
    }


    public boolean isAnyResourceSelected()
    {
        return selectedResource != null;
    }


    public void selectFirstAvailableResource()
    {
        final List<FileResource> resources = resourceListForm.getResources();
        // An empty list clears the selection; init then passes null on to the resource form.
        if (resources.isEmpty())
        {
            selectedResource = null;
        }
        else
        {
            selectedResource = resources.get(0);
        }
        init(moduleProject);
    }


    public void selectResource(FileResource fileResource)
    {
        // The argument is not checked against the list. init only looks it up again when it equals
        // the resource already shown.
        selectedResource = fileResource;
        init(moduleProject);
    }


    public boolean isOpenUploadPopup()
    {
        return openUploadPopup;
    }


    public void setOpenUploadPopup(boolean openUploadPopup)
    {
        this.openUploadPopup = openUploadPopup;
    }


    /**
     * Gibt für die Klientseitigen Anwendungen den jeweiligen Ressourcentyp zurück
     */
    public String getResourceType()
    {
        // Decided by the edit form's class: the sound and Java config forms map to "sound" and
        // "java", and any other form maps to "unknow". AjaxControl sends this string to the
        // client.
        if (resourceForm.getEdit() instanceof SoundResourceConfigForm)
        {
            return "sound";
        }
        else if (resourceForm.getEdit() instanceof JavaResourceConfigForm)
        {
            return "java";
        }
        else
        {
            return "unknow";
        }
    }
}
