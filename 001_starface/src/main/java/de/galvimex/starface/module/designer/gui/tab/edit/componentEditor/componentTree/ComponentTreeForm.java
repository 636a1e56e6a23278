package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentTree;

import de.galvimex.starface.module.core.model.errors.BasicError;
import de.galvimex.starface.module.core.model.errors.fixes.QuickFix;
import de.galvimex.starface.module.core.model.gui.InputGUIContainer;
import de.galvimex.starface.module.core.model.gui.InputGUIObject;
import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentActions.CopyAction;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentActions.CutAction;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentActions.DeleteAction;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentActions.DisableAction;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentActions.EnableAction;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentActions.PasteAboveAction;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentActions.PasteBelowAction;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentActions.QuickFixAction;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenu;
import de.galvimex.starface.module.ui.ContextMenuGroup;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Beinhaltet die Funktionalitäten um Komponenten im Designer zu selektieren, aber auch um diese ein wenig zu verwalten.
 * 
 * <br />
 * <br />
 * <b>Zuordnung JSPs: </b>
 * <ul>
 * <li>componentEditor.componentTree.cLabel.jsp</li>
 * <li>componentEditor.componentTree.cMinusImg.jsp</li>
 * <li>componentEditor.componentTree.cPlusImg.jsp</li>
 * <li>componentEditor.componentTree.complexComponentTile.jsp</li>
 * <li>componentEditor.componentTree.narrowComponentTile.jsp</li>
 * <li>componentEditor.componentTree.outputComponentTile.jsp</li>
 * </ul>
 * 
 * 
 */
public class ComponentTreeForm
{
    /**
     * Der Wrapper, hinter dem die aktuell bearbeitete Kachel aktuell steht.
     */
    private ComponentWrapper<InputGUIObject, Control> currentTab;
    /**
     * Das globale Kontextmenu
     */
    private final ContextMenu<Control> globalContextMenu = new ContextMenu<Control>();
    /**
     * Hält die Wrapper aller Elemente, die zur aktuell bearbeiteten Kachel gehören, nach ihrer Id.
     */
    private final Map<String,ComponentWrapper<InputGUIObject, Control>> componentCache = new HashMap<String,ComponentWrapper<InputGUIObject, Control>>();
    /**
     * Definiert welche Komponenten der aktuellen Kachel gerade selektiert sind.
     */
    private final Map<String, List<ComponentWrapper<InputGUIObject, Control>>> selectedComponents = new HashMap<String, List<ComponentWrapper<InputGUIObject, Control>>>();


    /**
     * Der Kontruktor, welcher unter anderem die globalen Kontextmenueactions an das globale Kontextmenu anhängt.
     */
    public ComponentTreeForm()
    {
        // globale Actions anhängen.
        globalContextMenu.setCaption("Edit");
        // The ids passed here match those in buildComponentActions, so the same action kind has
        // the same id in the global and per-component menus.
        globalContextMenu.add(new CutAction("Cut selected components", "cut"));
        globalContextMenu.add(new CopyAction("Copy selected components", "copy"));
        globalContextMenu.add(new PasteAboveAction("Paste above selected components", "paste-above"));
        globalContextMenu.add(new PasteBelowAction("Paste below selected components", "paste-below"));
        globalContextMenu.setCaption("View");
        globalContextMenu.add(new DisableAction("Disable selected components", "disable"));
        globalContextMenu.add(new EnableAction("Enable selected components", "enable"));
        globalContextMenu.add(new DeleteAction("Delete selected components", "delete"));
    }


    /**
     * Diese Methode teilt der Form mit welche Kachel derzeit bearbeitet wird und sie berechnet somit das Model der GUI
     * aus dem zugehörigen View neu.
     * 
     * @param tab
     *            Das Objekt der Kachel, welche derzeit im Designer bearbeitet werden soll.
     */
    public void init(InputGUITab tab)
    {
        // A fresh wrapper is built on each init, so state from an earlier wrapper for this tab is
        // not carried over.
        ComponentWrapper<InputGUIObject, Control> currentWrapper = new ComponentWrapper<InputGUIObject, Control>();
        currentWrapper.setWrappedElement(tab);
        // This must be set before the update below, because updateComponentWrapper reads
        // currentTab's id to restore each child's selection.
        currentTab = currentWrapper;
        updateComponentWrapper(currentWrapper, true);
        // The children were cached during the update. The tab itself is cached last, under its own
        // id.
        componentCache.put(tab.getId(), currentWrapper);
    }


    /**
     * Wenn die Elemente, welche aktuell in der GUI angezeigt werden sich verändert haben, müssen diese neu iteriert und
     * im Model entsprechend aktualisiert werden. Rufen sie diese Methode also auf, z.B. nachdem sie Elemente hinzugefügt
     * haben.
     * 
     * Diese nimmt die aktuell bearbeitete Kachel und fordert ihre Update-Routine innerhalb der hierarchischen
     * Baumstruktur an.
     * 
     */
    public void update()
    {
        // Without a prior init there is no tree to rebuild, so the call fails fast.
        if (currentTab != null)
            updateComponentWrapper(currentTab, true);
        else
            throw new IllegalStateException("Form was not initialized!");
    }


    /**
     * Aktualisiert die Elemente auf Basis der hierarchischen Baumstruktur des GUI Models. Das Update wird rekursiv und
     * top-down durchgeführt.
     * 
     * @param topElement
     *            Das aktuell zu bearbeitende Element
     * @param visible
     *            Gibt an, ob dieser Teilbaum angezeigt wird oder evtl. in einer nicht sichtbaren Hierarchie liegt, die
     *            auf "collapsed" steht.
     */
    private void updateComponentWrapper(ComponentWrapper<InputGUIObject, Control> topElement, boolean visible)
    {
        // For a non-container the call does nothing, and its children and subcomponent flag stay
        // as they were.
        if (topElement.getWrappedElement() instanceof InputGUIContainer)
        {
            // A new list is built on each pass, so children removed from the model drop out of the
            // tree. Their wrappers stay in componentCache until clearCacheForExecutable removes
            // them.
            List<ComponentWrapper<InputGUIObject, Control>> children = new LinkedList<ComponentWrapper<InputGUIObject, Control>>();
            InputGUIContainer parent = (InputGUIContainer) topElement.getWrappedElement();

            for (InputGUIObject child : parent.getChildren())
            {
                // Reusing the cached wrapper keeps its own state, such as the expanded flag, and
                // the references held in selectedComponents stay valid across updates.
                ComponentWrapper<InputGUIObject, Control> wrapper = componentCache.get(child.getId());
                if(wrapper == null)
                {
                    wrapper = new ComponentWrapper<InputGUIObject, Control>();
                    componentCache.put(child.getId(), wrapper);
                }
                // This is set on every pass, because the model object under an id may have been
                // replaced since the wrapper was cached.
                wrapper.setWrappedElement(child);
                // Actions are rebuilt on every update so the quick fixes follow the current
                // errors.
                buildComponentActions(wrapper);
                
                wrapper.setParent(topElement);
                // Visibility comes from the parent. A child of a collapsed or hidden container is
                // marked invisible.
                wrapper.setVisible(visible);

                // SELEKTIERT?
                if (selectedComponents.get(currentTab.getId()) != null
                        && selectedComponents.get(currentTab.getId()).contains(wrapper))
                    wrapper.setSelected(true);
                else
                    wrapper.setSelected(false);

                // Children keep the order of parent.getChildren(). rangeSelectComponents relies on
                // this order to define a range.
                children.add(wrapper);
                
                if (wrapper.getWrappedElement() instanceof InputGUIContainer)
                {
                    // Children are visible only if this container is both visible and expanded, so
                    // one hidden ancestor hides the whole subtree.
                    boolean childrenVisible = true;
                    if (!wrapper.isVisible() || !wrapper.isDisplayExtended())
                        childrenVisible = false;

                    updateComponentWrapper(wrapper, childrenVisible);
                }
            }

            topElement.setChildren(children);
            // Every container is marked as accepting subcomponents, even when it has no children.
            topElement.setSubcomponentsAllowed(true);
        }
    }


    /**
     * Erstellt eine Liste an Aktionen, die für eine spezielle Komponente gelten. Es wird dabei auf verschiedene
     * Methoden zugegriffen um aus dem Kontext der Komponente kontextbezogene Aktion erstellen zu können. Folgende
     * Aktionen werden erzeugt:
     * <ul>
     * <li>{@linkplain CutAction CutAction}</li>
     * <li>{@linkplain CopyAction CopyAction}</li>
     * <li>{@linkplain PasteAboveAction PasteAboveAction}</li>
     * <li>{@linkplain PasteBelowAction PasteBelowAction}</li>
     * <li>{@linkplain EnableAction EnableAction}</li>
     * <li>{@linkplain DisableAction DisableAction}</li>
     * <li><i>... Schnellkorrekturen für Fehler</i>
     * </ul>
     * 
     * @param component
     *            Die Komponente für die die Action-Liste gebuildet werden soll.
     */
    protected void buildComponentActions(ComponentWrapper<InputGUIObject, Control> component)
    {
        // A new menu is built on each call, so quick fixes from an earlier call do not pile up.
        ContextMenu<Control> menu = new ContextMenu<Control>();

        // ACTIONS AHENGEN
        menu.add(new CutAction("Cut this component", "cut"));
        menu.add(new CopyAction("Copy this component", "copy"));
        menu.add(new PasteAboveAction("Paste above this component", "paste-above"));
        menu.add(new PasteBelowAction("Paste below this component", "paste-below"));
        menu.add(new EnableAction("Enable this component", "enable"));
        menu.add(new DisableAction("Disable this component", "disable"));

        // QUICK FIXES
        ContextMenuGroup<Control> fixGroup = new ContextMenuGroup<Control>();
        fixGroup.setCaption("Quickfixes");
        // Each quick fix of each error becomes its own entry, all with the id "quickfix". Errors
        // without fixes add nothing.
        for (BasicError error : component.getErrors())
        {
            if (!error.getQuickFixes().isEmpty())
            {
                for (QuickFix fix : error.getQuickFixes())
                    fixGroup.add(new QuickFixAction(fix, "quickfix"));
            }
        }

        // ANHÄNGEN, WENN NICHT LEER
        if (!fixGroup.isEmptyList())
            menu.add(fixGroup);

        // Replaces whatever menu the wrapper held before.
        component.setComponentActions(menu);
    }


    /**
     * Diese Methode löscht die Referenz auf eine Komponente aus allen Listen, in denen sich die
     * ComponentLists zwischenspeichert. Der Löschvorgang ist rekursiv und entfernt auch alle Unterelemente.
     * 
     * @param componentId
     *            Die Id der Komponente, deren Referenzen gelöscht werden müssen.
     */
    public void clearCacheForExecutable(String componentId)
    {
        // Unknown ids are ignored.
        ComponentWrapper<InputGUIObject, Control> topElement = componentCache.get(componentId);

        if (topElement != null)
        {
            // Depth first: all descendants are removed before the element itself.
            if (topElement.getWrappedElement() instanceof InputGUIContainer)
            {
                InputGUIContainer parent = (InputGUIContainer) topElement.getWrappedElement();
                // REKURSIV ELEMENTE EBENFALLS LÖSCHEN
                for (InputGUIObject exec : parent.getChildren())
                    clearCacheForExecutable(exec.getId());
            }
            // The element leaves the cache and also the selection lists of every tab, not only the
            // current one.
            componentCache.remove(topElement.getId());
            // AUS DER SELEKTION ENTFERNEN
            for (List<ComponentWrapper<InputGUIObject, Control>> selected : selectedComponents.values())
            {
                selected.remove(topElement);
            }
        }
    }


    /**
     * Liefert das Wrapper-Objekt, welches auf die Kachel verweist, die sich im Designer in Bearbeitung befindet.
     * 
     * @return Der Kachelwrapper oder Null, wenn keine Kachel geladen wurde.
     */
    public ComponentWrapper<InputGUIObject, Control> getCurrentTab()
    {
        return currentTab;
    }


    /**
     * Diese Methode versucht eine im Cache gespeicherte Komponente unter der übegebenen Id zu finden.
     * 
     * @param componentId
     *            Die Id für die ein Komponentencache erstellt wurde.
     * @return Sofern eine Komponente gefunden wurde, diese, andernfalls NULL.
     */
    public ComponentWrapper<InputGUIObject, Control> getComponentFromCache(String componentId)
    {
        return componentCache.get(componentId);
    }


    /**
     * Liefert eine Liste von selektierten Komponenten der Kachel, die gerade im Designer bearbeitet wird. Das
     * Rückgabeobjekt ist eine Kopie der aktuellen Selektion.
     * 
     * @return Eine Liste der selektierten Elemente in der Kachel.
     */
    public List<ComponentWrapper<InputGUIObject, Control>> getSelectedComponents()
    {
        // Requires init first. With no current tab, currentTab.getId() throws a
        // NullPointerException.
        return getSelectedComponents4Tab(currentTab.getId());
    }


    /**
     * Liefert eine Liste der gerade selektierten Komponenten zu einer bestimmten Kachel.<br />
     * 
     * <b>Hinweis:</b><br />
     * Ist für die Kachel keine Selektion vorhanden, wird eine leere, unveränderbare Liste geliefert.
     * 
     * @param tabId
     *            Die Id der Kachel deren ausgewählten Elemente aufgelistet werden sollen.
     * @return Die Liste der selektierten Elemente der übergeben Kachel.
     */
    public List<ComponentWrapper<InputGUIObject, Control>> getSelectedComponents4Tab(String tabId)
    {
        // Callers always get a copy, so changing the result never alters the stored selection. The
        // empty case is immutable, so callers must not add to it.
        if (selectedComponents.get(tabId) == null)
            return Collections.emptyList();
        else
            return new LinkedList<ComponentWrapper<InputGUIObject, Control>>(selectedComponents.get(tabId));
    }


    /**
     * Diese Methode selektiert alle Elemente der aktuell bearbeiteten Kachel.
     * 
     * @throws IllegalStateException
     *             Tritt auf wenn keine aktuelle Komponente geladen wurde.
     */
    public void completeSelectComponents() throws IllegalStateException
    {
        if (currentTab == null)
            throw new IllegalStateException("Form not initialized with tab!");

        if (currentTab == null && currentTab.getChildren().isEmpty())
            return;

        // The stored list is reused and cleared rather than replaced, so it stays the same
        // instance under the tab id.
        List<ComponentWrapper<InputGUIObject, Control>> currentlySelected = selectedComponents.get(currentTab.getId());

        if (currentlySelected == null)
        {
            currentlySelected = new LinkedList<ComponentWrapper<InputGUIObject, Control>>();
            selectedComponents.put(currentTab.getId(), currentlySelected);
        }
        else
            currentlySelected.clear();

        // The select mode starts on and there are no bounds, so the mode never flips and every
        // element in every subtree is selected. The tab wrapper itself is not visited.
        for (ComponentWrapper<InputGUIObject, Control> child : currentTab.getChildren())
            traverse(currentlySelected, child, null, null, new AtomicBoolean(true));
    }


    /**
     * Diese Methode selektiert ein einziges bestimmtes Element innerhalb der Kachel und deseletiert alle anderen.
     * 
     * @param selectedID
     *            Der Bezeichner des Elements welches selektiert werden soll.
     * @throws IllegalStateException
     *             Tritt auf, wenn keine Kachel geladen ist.
     */
    public void singleSelectComponents(String selectedID) throws IllegalStateException
    {
        if (currentTab == null)
            throw new IllegalStateException("Form not initialized with tab!");

        // An unknown id leaves the selection unchanged.
        ComponentWrapper<InputGUIObject, Control> current = componentCache.get(selectedID);

        if (current == null)
            return;

        // The new element is marked selected before the old ones are reset.
        current.setSelected(true);

        // The new single-element list replaces the old one in the map. The old list is only used
        // afterwards to reset flags.
        List<ComponentWrapper<InputGUIObject, Control>> currentlySelected = new LinkedList<ComponentWrapper<InputGUIObject, Control>>();
        currentlySelected.add(current);

        // DANACH ERST AUSWÄHLEN
        List<ComponentWrapper<InputGUIObject, Control>> previousSelected = selectedComponents.put(
                currentTab.getId(), currentlySelected);

        // VORHERIGE ELEMENTE ZURÜCKSETZEN
        if (previousSelected != null)
            for (ComponentWrapper<InputGUIObject, Control> previous : previousSelected)
            {
                // This is compared by id, so the chosen element stays selected even if it was
                // already in the old list.
                if (!previous.getId().equals(current.getId()))
                    previous.setSelected(false);
            }
    }


    /**
     * Diese Methode selektiert oder deseletiert ein beliebiges Element innerhalb der Kachel.
     * 
     * @param selectedID
     *            Der Bezeichner des Elements welches aktiviert oder deaktiviert werden soll.
     * @throws IllegalStateException
     *             Tritt auf, wenn keine Kachel geladen ist.
     */
    public void multiSelectComponents(String selectedID) throws IllegalStateException
    {
        if (currentTab == null)
            throw new IllegalStateException("Form not initialized with tab!");

        ComponentWrapper<InputGUIObject, Control> current = componentCache.get(selectedID);

        if (current == null)
            return;

        // The list keeps the order of clicks. rangeSelectComponents takes its first element as the
        // start of a range.
        List<ComponentWrapper<InputGUIObject, Control>> currentlySelected = selectedComponents.get(currentTab.getId());

        if (currentlySelected == null)
        {
            currentlySelected = new LinkedList<ComponentWrapper<InputGUIObject, Control>>();
            selectedComponents.put(currentTab.getId(), currentlySelected);
        }

        // Toggles the element: a selected one is removed from the list, an unselected one is added
        // to the end.
        if (current.isSelected())
        {
            current.setSelected(false);
            currentlySelected.remove(current);
        }
        else
        {
            current.setSelected(true);
            currentlySelected.add(current);
        }
    }


    /**
     * Funktionsweise analog zu {@linkplain #multiSelectComponents(String)} nur dass hier nicht einzelne Elemente
     * aktiviert werden, sondern ein Intervall an Elementen.
     * 
     * @param selectedID
     *            Der Bezeichner des Elements, das das Intervall abschließt.
     * @throws IllegalStateException
     *             Tritt auf, wenn keine Kachel geladen ist.
     */
    public void rangeSelectComponents(String selectedID) throws IllegalStateException
    {
        if (currentTab == null)
            throw new IllegalStateException("Form not initialized with tab!");

        ComponentWrapper<InputGUIObject, Control> current = componentCache.get(selectedID);

        if (current == null)
            return;

        ComponentWrapper<InputGUIObject, Control> first = null;

        List<ComponentWrapper<InputGUIObject, Control>> currentlySelected = selectedComponents.get(currentTab.getId());

        if (currentlySelected == null)
        {
            currentlySelected = new LinkedList<ComponentWrapper<InputGUIObject, Control>>();
            selectedComponents.put(currentTab.getId(), currentlySelected);
        }

        // The start of the range is the first selected element, or the tab's first child when
        // nothing is selected. An empty tab leaves everything unchanged.
        if (!currentlySelected.isEmpty())
            first = componentCache.get(currentlySelected.get(0).getId());
        else
        {
            if (currentTab.getChildren().isEmpty())
                return;
            // das erste Element
            first = componentCache.get(currentTab.getChildren().get(0).getId());
        }

        // Only the start is kept before the walk, and traverse rebuilds the rest of the list.
        currentlySelected.clear();
        currentlySelected.add(first);
        // The walk begins at the tab with the mode off, so the tab wrapper and everything before
        // the first bound are deselected. For example, with children A, B, C, D, start B and click
        // D, the result is B, C, D.
        traverse(currentlySelected, currentTab, current.getId(), first.getId(), new AtomicBoolean(false));
    }


    /**
     * Durchläuft einen Elementbaum und toggelt die Selektierungsfähigkeit gewisser Komponenten sobald bestimmte
     * Elemente (Anfang \ Ende des Intervalls) getroffen wurden.
     * 
     * @param currentlySelected
     *            Liste, in die die aktuell selektierten Elemente gefüllt werden.
     * @param current
     *            Das aktuell Element des Baums welches betrachtet wird
     * @param bound1
     *            Das erste Intervallelement
     * @param bound2
     *            Das zweite Intervallelement
     * @param selectMode
     *            Definiert welche Markierung auf die Elemente der liste geschrieben wird.
     */
    private void traverse(List<ComponentWrapper<InputGUIObject, Control>> currentlySelected,
            ComponentWrapper<InputGUIObject, Control> current, String bound1, String bound2, AtomicBoolean selectMode)
    {
        // One shared AtomicBoolean carries the mode across siblings and subtrees, so depth-first
        // order decides what lies inside the range.
        if (selectMode.get())
        {
            current.setSelected(true);
            if (!currentlySelected.contains(current))
                currentlySelected.add(current);
        }
        else
        {
            current.setSelected(false);
            currentlySelected.remove(current);
        }

        // Hitting a bound flips the mode, unless both bounds are this same element, and the bound
        // itself is always selected, whether it opens or closes the range.
        if (current.getId().equals(bound1) || current.getId().equals(bound2))
        {
            if (!current.getId().equals(bound1) || !current.getId().equals(bound2))
                selectMode.set(!selectMode.get());
            current.setSelected(true);
            if (!currentlySelected.contains(current))
                currentlySelected.add(current);
        }

        // Children are visited after their parent (pre-order). A container therefore takes the
        // mode in force before its children can flip it.
        if (!current.getChildren().isEmpty())
            for (ComponentWrapper<InputGUIObject, Control> child : current.getChildren())
            {
                traverse(currentlySelected, child, bound1, bound2, selectMode);
            }
    }


    /**
     * Liefert das Kontextmenu, welches für die globale Interaktion mit der aktuell bearbeiteten Kachel und ihren
     * Inhalten zuständig ist.
     * 
     * @return Das Menuobjekt in seiner wurzelnden Ebene.
     */
    public ContextMenu<Control> getGlobalContextMenu()
    {
        return globalContextMenu;
    }
}
