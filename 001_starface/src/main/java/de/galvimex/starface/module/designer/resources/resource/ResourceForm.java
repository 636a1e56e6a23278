/*
 * Keeps the view state of one file resource: a tab list with a single edit tab, a pane slider
 * layout, the resource, and the edit form built for it. init replaces both together, so getEdit
 * returns the form built from the resource last passed to init. Before any init, the edit form is
 * an unknown-type form created with null.
 */
package de.galvimex.starface.module.designer.resources.resource;

import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.designer.resources.resource.edit.ResourceConfigForm;
import de.galvimex.starface.module.designer.resources.resource.edit.unknownResource.UnknownResourceConfigForm;
import de.galvimex.starface.viewhelpers.PaneSliderBean;
import de.galvimex.starface.viewhelpers.PaneSliderForm;
import de.galvimex.starface.viewhelpers.tabs.Tab;
import de.galvimex.starface.viewhelpers.tabs.TabList;

public class ResourceForm extends PaneSliderForm
{
    private final TabList tabList;
    /**
     * Default value, so that getEdit is non-null before the first init.
     */
    private ResourceConfigForm editForm = new UnknownResourceConfigForm(null);
    private FileResource resource;


    public FileResource getResource()
    {
        return resource;
    }


    public ResourceForm()
    {
        this.tabList = new TabList("/admin/module/designer/resources.resource.control.action");
        Tab tabEdit = new Tab(1);
        tabEdit.setTilesDefName("moduleDesigner.resources.resource.edit");
        tabEdit.setCaption("Edit");
        this.tabList.addTab(tabEdit);
        preparePaneSlider();
    }


    @Override
    protected void initPaneSlider(PaneSliderBean paneSlider)
    {
        paneSlider.setId("moduleDesigner.resources.resource.paneSlider");
        paneSlider.setActive(false);
        paneSlider.setVertical(false);
        paneSlider.getPane1().setClassName("white bottomlinedark");
        paneSlider.getPane1().setStatic(true);
        paneSlider.getPane1().setHeight("42px");
        paneSlider.getPane2().setClassName("white toplinedark");
        paneSlider.getPane2().setHeight("*");
    }


    public String getName()
    {
        // Null when no resource is set, for example after init(null).
        if (resource != null)
        {
            return resource.getName();
        }
        return null;
    }


    public void init(FileResource resource)
    {
        this.resource = resource;
        // createForm picks the form type for the resource. It is called even with null, which
        // happens when the project has no resources.
        this.editForm = ResourceConfigForm.createForm(resource);
    }


    public TabList getTabList()
    {
        return this.tabList;
    }


    public ResourceConfigForm getEdit()
    {
        return editForm;
    }
}
