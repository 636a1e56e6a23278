/*
 * Pane-slider form for the GUI designer that pairs a tab list with the form for the selected tab.
 * init must run after any module change: the tab list is refreshed first, then the tab form is
 * built from the tab the list now marks as selected.
 */
package de.galvimex.starface.module.designer.gui;

import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.module.designer.gui.tab.TabForm;
import de.galvimex.starface.module.designer.gui.tabList.TabListForm;
import de.galvimex.starface.viewhelpers.PaneSliderBean;
import de.galvimex.starface.viewhelpers.PaneSliderForm;

public class GuiConfigForm extends PaneSliderForm
{

    private final TabListForm tabListForm;

    private final TabForm tabForm;

    public GuiConfigForm()
    {
        this.tabListForm = new TabListForm();
        this.tabForm = new TabForm();
        preparePaneSlider();
    }

    /**
     * Sets the slider's id, its callback URL and a size of 8, gives the first pane a fixed 200px
     * width and its style classes, and leaves the second pane's width unset.
     */
    protected void initPaneSlider(PaneSliderBean paneSlider)
    {
        paneSlider.setId("moduleDesigner.gui.paneSlider");
        paneSlider.setUrl("/admin/module/designer/gui.control!callback.action");
        paneSlider.setSliderSize(8);
        paneSlider.setActive(true);

        paneSlider.getPane1().setWidth("200px");
        paneSlider.getPane1().setClassName("white borderdark");
        paneSlider.getPane2().setWidth(null);
    }

    public TabForm getTab()
    {
        return tabForm;
    }

    /**
     * Id and name come from the tab form, not from the tab list.
     */
    public String getId()
    {
        if(tabForm!=null)
        {
            return tabForm.getId();
        }
        return null;
    }

    public String getName()
    {
        if(tabForm!=null)
        {
            return tabForm.getName();
        }
        return null;
    }


    public TabListForm getTabList()
    {
        return tabListForm;
    }

    public void init(de.galvimex.starface.module.core.model.Module module)
    {
        tabListForm.init(module);
        tabForm.init(tabListForm.getSelectedTab(), module);
    }

    public boolean isAnyTabSelected()
    {
        return tabListForm.getSelectedTab() != null;
    }

    public void selectTab(InputGUITab tab)
    {
        tabListForm.selectTab(tab);
    }

    public boolean isEditTabSelected()
    {
        // True only when the tab form's inner tab list reports active id 2.
        return getTab().getTabList().getActiveTabId()==2;
    }

}
