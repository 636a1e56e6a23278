/*
 * Backs the module designer's resources tab. The conversation-scoped ResourcesForm is injected
 * through setResourcesFormForm, and resourceId comes with the request. selectResource and
 * removeResource act on the resource with that id in the project held by moduleDesignerForm. After
 * a removal, the project form is re-initialised and the module validated before a result is
 * returned.
 */
package de.galvimex.starface.module.designer.resources;

import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

import org.apache.commons.lang3.Validate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Diese Klasse wird dafür benutzt um die Moduldaten für die Anzeige in der Ressourcen-Reiter
 * vorzubereiten.
 */
public class Control extends ModuleDesignerBijectionBase
{
    /**
     * Static logger shared by all instances, used only for debug and trace output.
     */
    private static Logger log = LogManager.getLogger(Control.class);
    private ResourcesForm resourcesForm;
    /**
     * Id of the resource the request targets; select and remove read it, so it must be set before
     * they run.
     */
    private String resourceId;


    /**
     * @return the resourceId
     */
    public String getResourceId()
    {
        return resourceId;
    }


    /**
     * @param resourceId
     *            the resourceId to set
     */
    public void setResourceId(String resourceId)
    {
        this.resourceId = resourceId;
    }


    public String execute()
    {
        return dispatch("moduleDesigner.resources");
    }


    @In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.resources", nested = true)
    public void setResourcesFormForm(ResourcesForm resourcesForm)
    {
        this.resourcesForm = resourcesForm;
    }


    public ResourcesForm getResourcesForm()
    {
        return resourcesForm;
    }


    public String selectResource()
    {
        Validate.notNull(resourcesForm, "guiConfigForm=null");
        Validate.notNull(module, "module=null");
        if (log.isDebugEnabled())
        {
            log.debug("Select resource with id=" + resourceId);
        }
        // Choosing the resource that is already selected is skipped, so its edit form is not
        // rebuilt.
        if (!resourcesForm.isResourceSelected(resourceId))
        {
            resourcesForm.selectResource(super.moduleDesignerForm.getProject().getFileResourceForId(resourceId));
        }
        return "moduleDesigner.resources";
    }


    public String removeResource()
    {
        Validate.notNull(resourcesForm, "guiConfigForm=null");
        Validate.notNull(module, "module=null");
        FileResource rm = super.moduleDesignerForm.getProject().getFileResourceForId(resourceId);
        // An unknown id returns "error" and leaves the project unchanged.
        if (rm != null)
        {
            if (log.isTraceEnabled())
            {
                log.trace("removing resource: " + rm.getName());
            }
            // Ressource aus dem Moduldesign entfernen
            super.moduleDesignerForm.getProject().getObject().removeResource(resourceId);
            // Auswahl der aktuellen Resource rücksetzen
            if (resourcesForm.isResourceSelected(resourceId))
            {
                // The selection moves to the first entry of the resource list only when the
                // removed resource was the selected one; otherwise it stays.
                resourcesForm.selectFirstAvailableResource();
            }
            // Hartes Neu-Laden der Pojo-Daten des Projektes
            super.moduleDesignerForm.init(moduleDesignerForm.getProject(), super.moduleRegistry);
            // The project form is reloaded after the removal so that its data reflect the change;
            // the result comes from validateModule, given the tab's view name.
            return validateModule("moduleDesigner.resources");
        }
        else
        {
            return "error";
        }
    }
}
