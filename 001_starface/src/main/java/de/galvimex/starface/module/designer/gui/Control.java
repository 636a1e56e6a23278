/*
 * Struts action behind the module designer's GUI tab editor. Request values (tabId, previousTabId,
 * entryId, componentId) arrive through the setters, and the conversation-scoped GuiConfigForm
 * arrives through setGuiConfigForm, before an action method runs. Tab actions change the module or
 * the form's selection and mostly re-run guiConfigForm.init(module) so the tab list and tab form
 * match. They then store the JSON built by prepareJSON through setJSONproperty. The instance
 * itself is the context handed to context-menu entries.
 */
package de.galvimex.starface.module.designer.gui;

import de.galvimex.starface.gui.component.ModuleComponent;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.core.model.gui.InputGUIObject;
import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.starface.module.ui.ContextMenu;
import de.galvimex.starface.module.ui.ContextMenuEntry;
import de.galvimex.starface.module.ui.IContext;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts2.ServletActionContext;

public class Control extends ModuleDesignerBijectionBase implements IContext
{
    private static Logger log = LogManager.getLogger(Control.class);

    public final static String RESULT = "moduleDesigner.gui.configContent";

    /**
     * Ids of the menu entry and the menu component named by the request; both are empty strings
     * until set.
     */
    private String _entryId = "";
    private String _componentId = "";

    /**
     * AjaxControl, in the same package, reads this field directly.
     */
    GuiConfigForm guiConfigForm;
    private String tabId;
    private String previousTabId;

    public Control()
    {
    }

    public String execute()
    {
        return dispatch("moduleDesigner.gui");
    }

    public String configContent()
    {
        setJSONproperty(prepareJSON(guiConfigForm));
        return RESULT;
    }

    /**
     * prepares the gui configuration data in JSON format to be sent to browser.
     * the default implementation renders the tab titles and the according tab forms.
     *
     * @param form the active GuiConfigForm bean
     * @return returns the JSON object
     */
    protected JSONObject prepareJSON(GuiConfigForm form)
    {
        // prepare JSON object
        JSONObject json = new JSONObject();
        json.element("name", form.getName());
        json.element("id", form.getId());

        List<String> list = new ArrayList<>();
        // Without a selected tab, both the edit entries and the tab listing are skipped, so "list"
        // is sent empty.
        if (form.getTab().getTab() != null)
        {
            //add edit tab json
            if (form.isEditTabSelected())
            {
                de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.AjaxControl ajax = new de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.AjaxControl();
                // Only the "entries" member of the component editor's JSON is copied, and only
                // while the edit tab is active.
                json.element("entries",ajax.prepareJSON(form.getTab().getEdit().getComponentEditor()).get("entries"));
            }
            //add tab listing
            list = serializeTabComponents(form.getTabList().getTabs(), form.getTab().getTab().getId());
        }
        // add to json object
        json.put("list",list);
        // put errors and messages
        json.put("actionErrors", getActionErrors());
        json.put("actionMessages", getActionMessages());

        return json;
    }

    private List<String> serializeTabComponents(List<InputGUITab> tabs, String selectedTab)
    {
        // Produces one HTML fragment per tab, in list order. The tab whose id equals selectedTab
        // gets selected "true"; StringUtils.equals makes the comparison null-safe.
        List<String> list = new ArrayList<>();
        for (InputGUITab tab : tabs)
        {
            ModuleComponent tabComponent = new ModuleComponent();
            tabComponent.setRequest(ServletActionContext.getRequest());
            tabComponent.setCaption(tab.getName());
            tabComponent.setType("tab");
            tabComponent.setId(tab.getId());
            tabComponent.setSelected(Boolean.toString(StringUtils.equals(selectedTab, tab.getId())));
            list.add(tabComponent.getHTML());
        }
        return list;
    }


    /**
     * Looks up the menu by componentId and its entry by entryId, performs the entry with this
     * action as context, and re-initialises the form. Any exception, including one from a missing
     * menu or entry, is only logged, and the current state is rendered anyway.
     */
    public String executeGlobalAction()
    {
        try
        {
            ContextMenu<Control> menu = guiConfigForm.getTabList().getGlobalContextMenu(_componentId);
            ContextMenuEntry<Control> action = menu.getEntry(_entryId);
            action.perform(this);
            guiConfigForm.init(module);
        }
        catch (Exception e)
        {
            log.error("Unable to perform action", e);
        }

        setJSONproperty(prepareJSON(guiConfigForm));
        return validateModule(RESULT);
    }

    public String fetchGlobalActions()
    {
        // Here entryId selects the menu itself. Its entries' view state is refreshed for this
        // context before the menu is serialised as the JSON reply.
        guiConfigForm.getTabList().getGlobalContextMenu(_entryId).updateViewState(this);
        super.setJSONproperty(guiConfigForm.getTabList().getGlobalContextMenu(_entryId));
        return "JSON";
    }

    @In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.gui", nested = true)
    public void setGuiConfigForm(GuiConfigForm guiConfigForm)
    {
        this.guiConfigForm = guiConfigForm;
    }

    public GuiConfigForm getGuiConfigForm()
    {
        return guiConfigForm;
    }

    public String createNewTab()
    {
        Validate.notNull(guiConfigForm, "guiConfigForm=null");
        Validate.notNull(module, "module=null");
        InputGUITab tab = new InputGUITab();
        tab.setName("New Tab");

        addNewTab(tab);
        // The tab is selected before init so that init builds the tab form for the new tab.
        // activateConfigTab runs after init, on that tab form.
        guiConfigForm.selectTab(tab);        // select newly created tab
        guiConfigForm.init(module);
        guiConfigForm.getTab().activateConfigTab();
        return validateModule(configContent());
    }


    /**
     * Adds a provided tab to the current module, without executing the binding.
     */
    public void addNewTab(InputGUITab tab)
    {
        assert tab != null;
        // Only adds the tab through the tab list; selection, init and rendering are left to the
        // caller.
        guiConfigForm.getTabList().addGuiTab(tab);
    }

    public String removeTab()
    {
        Validate.notNull(guiConfigForm, "guiConfigForm=null");
        Validate.notNull(module, "module=null");

        // If no tab has this tabId, the form is only re-initialised.
        InputGUITab tab = module.getGUITabById(tabId);
        if (tab != null)
        {
            removeTabImpl(tab);
            guiConfigForm.init(module);
        }
        guiConfigForm.init(module);
        return validateModule(configContent());
    }

    public void removeTabImpl(InputGUITab tab)
    {
        assert tab != null;

        if (log.isTraceEnabled())
        {
            log.trace("removing tab: " + tab.getName());
        }

        // Before the tab goes, deletes the input variable bound to each direct child that is an
        // InputGUIDescriptor. Other child kinds, and descriptors whose variable is not found, are
        // skipped.
        for (InputGUIObject desc : tab.getChildren())
        {
            if (desc instanceof InputGUIDescriptor)
            {
                InputGUIDescriptor descriptor = (InputGUIDescriptor) desc;
                Variable var = module.getInputVar(descriptor.getVariableId());
                if (var != null)
                {
                    if (log.isTraceEnabled())
                    {
                        log.trace("removing var: " + var.getName());
                    }
                    module.removeInputVar(var);
                }
            }
        }

        guiConfigForm.getTabList().removeTab(tab);
        // Clears the selection when it was the removed tab, so a later init does not keep pointing
        // at it.
        if (guiConfigForm.getTabList().getSelectedTab() != null && guiConfigForm.getTabList().getSelectedTab().equals(tab))
        {
            guiConfigForm.selectTab(null);
        }
    }

    public String moveTab()
    {
        // Hands the tab named by previousTabId and the one named by tabId to the module's
        // reorderGUITab, then renders without re-initialising the form.
        InputGUITab tab = module.getGUITabById(tabId);
        InputGUITab prev = module.getGUITabById(previousTabId);
        module.reorderGUITab(prev, tab);
        return validateModule(configContent());
    }

    public String selectTab()
    {
        Validate.notNull(guiConfigForm, "guiConfigForm=null");
        Validate.notNull(module, "module=null");
        if (log.isDebugEnabled())
        {
            log.debug("Select tab with id=" + tabId);
        }
        // An unknown tabId yields null from the lookup, and that null becomes the selection.
        // Unlike the other tab actions, the result here does not pass through validateModule.
        guiConfigForm.selectTab(module.getGUITabById(tabId));
        guiConfigForm.init(module);
        return configContent();
    }

    public void setTabId(String tabId)
    {
        this.tabId = tabId;
    }

    public String getEntryId()
    {
        return _entryId;
    }

    public void setEntryId(String entryId)
    {
        _entryId = entryId;
    }

    public String getComponentId()
    {
        return _componentId;
    }

    public void setComponentId(String componentId)
    {
        _componentId = componentId;
    }

    public final void setPreviousTabId(String previousTabId)
    {
        this.previousTabId = previousTabId;
    }
}
