/*
 * Holds the development view's list of module functions that have no implementation file, the
 * current selection within that list, and the global Edit context menu with cut, copy and paste.
 * selectFunction, addFunction and removeFunction first change the selection or the module, then
 * call init, which rebuilds the list from the module. init must therefore have been called once
 * with a module before any of them is used.
 */
package de.galvimex.starface.module.designer.development.functionList;

import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.designer.development.functionActions.CopyFunctionAction;
import de.galvimex.starface.module.designer.development.functionActions.CutFunctionAction;
import de.galvimex.starface.module.designer.development.functionActions.PasteFunctionAction;
import de.galvimex.starface.module.ui.ContextMenu;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FunctionListForm
{

    private de.galvimex.starface.module.core.model.Module module;

    private final List<Function> functions;

    private Function selectedFunction;

    /**
     * Menus are keyed by their entry id; the LinkedHashMap keeps insertion order for
     * getGlobalContextMenus.
     */
    private final Map<String, ContextMenu<de.galvimex.starface.module.designer.development.Control>> globalContextMenu;


    public FunctionListForm()
    {
        functions = new LinkedList<Function>();
        globalContextMenu = new LinkedHashMap<String, ContextMenu<de.galvimex.starface.module.designer.development.Control>>();

        ContextMenu<de.galvimex.starface.module.designer.development.Control> editMenu = new ContextMenu<de.galvimex.starface.module.designer.development.Control>();
        editMenu.setCaption("Edit");
        editMenu.add(new CutFunctionAction());
        editMenu.add(new CopyFunctionAction());
        editMenu.add(new PasteFunctionAction());

        globalContextMenu.put(editMenu.getEntryId(), editMenu);
    }

    /**
     * Rebuilds the list from scratch and resolves the selection. A selection still in the list is
     * replaced by the module's instance with the same id; otherwise the first listed function is
     * taken; an empty list clears the selection.
     */
    public void init(de.galvimex.starface.module.core.model.Module module)
    {
        this.module = module;
        functions.clear();

        for (Function func : module.getFunctions())
        {
            if (func.getImplementationFile() == null)
            {
                functions.add(func);
            }
        }

        // select the first function by default
        if (!functions.isEmpty())
        {
            if (selectedFunction != null && functions.contains(selectedFunction))
            {
                // keep the selected function, refreshed from the module
                selectedFunction = this.module.getFunctionById(selectedFunction.getId());
            }
            else
            {
                // select first function as default
                selectedFunction = functions.get(0);
            }
        }
        else
        {
            selectedFunction = null;
        }

        // Sorting by Function's natural order happens after the default is picked, so the default
        // is the first qualifying function in module order, not necessarily the first one shown.
        Collections.sort(functions);
    }

    /**
     * Selects the provided function and re-initializes this form
     */
    public void selectFunction(Function function)
    {
        selectedFunction = function;
        // If init does not find the function in the rebuilt list, that selection is not kept, and
        // the first listed function is selected instead.
        init(module);
    }

    public Function getSelectedFunction()
    {
        return selectedFunction;
    }

    public List<Function> getFunctions()
    {
        return functions;
    }

    public ContextMenu<de.galvimex.starface.module.designer.development.Control> getGlobalContextMenu(String menuId)
    {
        return globalContextMenu.get(menuId);
    }

    public List<ContextMenu<de.galvimex.starface.module.designer.development.Control>> getGlobalContextMenus()
    {
        // Returns a new list, so callers can change it without touching the map.
        return new LinkedList<ContextMenu<de.galvimex.starface.module.designer.development.Control>>(globalContextMenu.values());
    }

    /**
     * Adds a new function to the list without executing the control.
     */
    public void addFunction(Function function)
    {
        this.fixName(function);
        module.addFunction(function);
        init(module);
    }

    /**
     * Appends a counter that starts at 2 until the name is free. With "calc" and "calc2" taken,
     * "calc" becomes "calc3"; a name that is already free stays unchanged.
     */
    private void fixName(Function function)
    {
        String baseName = function.getName();
        String functionName = baseName;
        int i = 1;
        while (functionExists(functionName))
        {
            i++;
            functionName = baseName + i;
        }
        function.setName(functionName);
    }

    private boolean functionExists(String functionName)
    {
        return module.getFunctionByName(functionName) != null;
    }

    public void removeFunction(Function function)
    {
        module.removeFunction(function);
        init(module);
    }

}
