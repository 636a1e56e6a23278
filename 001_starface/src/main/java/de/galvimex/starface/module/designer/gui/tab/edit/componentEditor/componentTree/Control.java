package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentTree;

import de.galvimex.starface.module.core.model.gui.InputGUIObject;
import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.AjaxControl;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.ComponentEditorForm;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenu;
import de.galvimex.starface.module.ui.ContextMenuEntry;
import de.galvimex.starface.module.ui.IContext;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Der Controller für die JSPs der Komponenten, die im Designer angezeigt werden. {@linkplain ComponentTreeForm} stellt
 * das Modell dieser Komponente dar.<br />
 * 
 * <b>Zuordnung JSPs: </b>
 * <ul>
 * <li>componentEditor.componentTree.cComponentHeader.jsp</li>
 * <li>componentEditor.componentTree.cNewComponentEntries.jsp</li>
 * <li>componentEditor.componentTree.cAvailableComponents.jsp</li>
 * </ul>
 * 
 * 
 */
public class Control extends ModuleDesignerBijectionBase implements IContext
{
    /**
     * Log4j Logging-utility
     */
    private static Logger log = LogManager.getLogger(Control.class);

    /**
     * Die Form des Komponenteneditors, welche in dieser Komponente genutzt wird.
     */
    protected ComponentEditorForm componentEditorForm;
    /**
     * Die Form welche zur Verwaltung innerhalb dieser Liste genutzt wird.
     */
    private ComponentTreeForm    componentTreeForm;
    /**
     * Hält eine Liste mit den Elementen, auf die sich die aktuelle Aktion bezieht.
     */
    private final List<ComponentWrapper<InputGUIObject, Control>> _affectedElements = new LinkedList<ComponentWrapper<InputGUIObject, Control>>();
    /**
     * Id der Componente, mit der gerade interagiert wird.
     */
    private String _componentId = "";
    /**
     * Id des Actioneintrags auf den ein User klickt und die entsprechende Methode somit feuern will.
     */
    private String _entryId = "";
    /**
     * Ergebnisname, der nach dem Ausführen einer Aktion geliefert wird.
     */
    public static final String CONFIG_RESULT = "moduleDesigner.gui.tab.edit.componentEditor.componentConfig.iframe";


    /**
     * Bestimmt den zu verwendenen Ergebnisnamen (Result) und arbeitet dann weiter.
     * 
     * @return Erfolgsmeldung oder Fehlermeldung
     */
    public String execute()
    {
        return dispatch("moduleDesigner.gui");
    }


    /**
     * Baut die Actions der Komponente mit der Id <code>componentId</code> neu auf, aktualisiert ihren Anzeigezustand
     * und stellt sie als JSON Objekt bereit.
     * 
     * @return Die Zeichenkette "JSON".
     */
    public String fetchComponentActions()
    {
        // SUCHE AFFECT ELEMENT
        ComponentWrapper<InputGUIObject, Control> component = componentTreeForm.getComponentFromCache(_componentId);

        // The list is filled before updateViewState receives this controller, which exposes the
        // list through getAffectedElements.
        _affectedElements.clear();
        _affectedElements.add(component);

        // For an unknown id no JSON property is set, but "JSON" is still returned.
        if (component != null)
        {
            // Rebuilt first so the view state is computed from the current errors and quick fixes.
            componentTreeForm.buildComponentActions(component);
            component.getComponentActions().updateViewState(this);

            setJSONproperty(component.getComponentActions());
        }
        return "JSON";
    }


    public String fetchGlobalActions()
    {
        _affectedElements.clear();
        // getSelectedComponents returns a copy, so actions that change the selection do not alter
        // this list while it is in use.
        _affectedElements.addAll(componentTreeForm.getSelectedComponents());
        componentTreeForm.getGlobalContextMenu().updateViewState(this);
        setJSONproperty(componentTreeForm.getGlobalContextMenu());
        return "JSON";
    }


    /**
     * Durch eine Action exekutiert diese Methode eine bestimmte Funktion, welche in einem Kontextmenu mit Action
     * Elementen hinterlegt ist.
     * 
     * @return Weiterleitungsinformation für das Struts2.
     */
    public String executeComponentAction()
    {
        // An unknown component or entry id is only logged. The editor is still updated and
        // returned below.
        ComponentWrapper<InputGUIObject, Control> wrapper = componentTreeForm.getComponentFromCache(_componentId);

        if (wrapper != null)
        {
            _affectedElements.clear();
            _affectedElements.add(wrapper);

            ContextMenuEntry<Control> action = wrapper.getComponentActions().getEntry(_entryId);

            if (action != null)
            {
                // Exceptions from the action are logged and not passed on, so a response is
                // produced either way.
                try
                {
                    action.perform(this);
                }
                catch (Exception e)
                {
                    log.error("Unable to perform action", e);
                }
            }
            else
            {
                log.warn("ContextMenu action not found!");
            }
        }
        else
        {
            log.warn("Component not found!");
        }

        // Runs in every case, after any action, so the JSON reflects the editor's state after the
        // action.
        componentEditorForm.update();
        // der aktuelle Stand des Komponenteneditors wird als JSON geliefert
        setJSONproperty(new AjaxControl().prepareJSON(componentEditorForm));
        return validateModule(CONFIG_RESULT);
    }


    /**
     * Exekutiert globale Actions, die aufgerufen werden, wenn mehrere Komponenten selektiert wurden und nun global auf
     * Ausführungsmethoden zugegriffen werden soll.
     * 
     * @return Weiterleitungsinformation für das Struts2.
     */
    public String executeGlobalAction()
    {
        // Any exception in this block is logged. componentEditorForm.update() is then skipped, but
        // the JSON below is still produced.
        try
        {
            ContextMenu<Control> menu = componentTreeForm.getGlobalContextMenu();
            _affectedElements.clear();
            // The global menu acts on the whole current selection of the tab being edited.
            _affectedElements.addAll(componentTreeForm.getSelectedComponents());

            ContextMenuEntry<Control> action = menu.getEntry(_entryId);
            action.perform(this);
            componentEditorForm.update();
        }
        catch (Exception e)
        {
            log.error("Unable to perform action", e);
        }
        // der aktuelle Stand des Komponenteneditors wird als JSON geliefert
        setJSONproperty(new AjaxControl().prepareJSON(componentEditorForm));
        return validateModule(CONFIG_RESULT);
    }


    /**
     * Setter Methode, welche die Form des Komponenteneditors per Dependenzinjection setzt.
     * 
     * @param componentEditorForm
     *            Die zu setzende Form.
     */
    @In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.gui.tab.edit.componentEditor", nested = true)
    public void setComponentEditor(ComponentEditorForm componentEditorForm)
    {
        this.componentEditorForm = componentEditorForm;
    }


    /**
     * Setter Methode, welche die Form, die für die Verwaltung der Listenkomponenten zuständig ist, per
     * Dependenzinjection setzt.
     * 
     * @param componentTreeForm
     *            Die zu setzende Form.
     */
    @In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.gui.tab.edit.componentEditor.componentTree", nested = true)
    public final void setComponentList(ComponentTreeForm componentTreeForm)
    {
        this.componentTreeForm = componentTreeForm;
    }


    /**
     * Getter Methode für den Componententree.
     * 
     * @return Die Form für die Comonenten Ansicht.
     */
    public ComponentTreeForm getComponentList()
    {
        return componentTreeForm;
    }


    /**
     * Liefert den String der gerade bearbeiteten Id.
     * 
     * @return Der Id String.
     */
    public String getComponentId()
    {
        return _componentId;
    }


    /**
     * Setzt die Id der aktuell bearbeiteten Komponente.
     * 
     * @param componentID
     *            Der Idbezeichner (ID)
     */
    public void setComponentId(String componentID)
    {
        _componentId = componentID;
    }


    /**
     * Liefert die zuletzt gesetzte Action Id.
     * 
     * @return Die ID.
     */
    public String getEntryId()
    {
        return _entryId;
    }


    /**
     * Setzt die Id des zuletzt angewählten Actionobjekts.
     * 
     * @param entryId
     *            Die Actionid
     */
    public void setEntryId(String entryId)
    {
        _entryId = entryId;
    }


    /**
     * Liefert alle Elemente, die in der letzten Aktion berührt wurden.
     * 
     * @return Liste an Wrappern.
     */
    public List<ComponentWrapper<InputGUIObject, Control>> getAffectedElements()
    {
        // Returns the live list, not a copy. It is cleared and refilled by each fetch and execute
        // call.
        return _affectedElements;
    }
}
