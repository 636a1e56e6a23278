/*
 * Serves the module designer's development view: it dispatches to that view, runs global
 * context-menu entries, returns those menus as JSON, and creates, removes and selects the module's
 * functions. The forms arrive through the @In setters from conversation scope, and request
 * parameters fill functionId, the entry id and the component id. module, moduleRegistry and
 * moduleDesignerForm are inherited fields. Creating and removing a function changes the function
 * list, adjusts entry-point references, and re-copies the module's functions into this module's
 * component-library package. The changing actions then re-initialise developmentForm so that the
 * view shows the new state.
 */
package de.galvimex.starface.module.designer.development;

import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.entryPoint.EntryPoint;
import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentTree.ComponentTreeForm;
import de.galvimex.starface.module.designer.development.function.edit.componentLibrary.ComponentLibraryForm;
import de.galvimex.starface.module.designer.development.function.edit.componentLibrary.PackageWrapper;
import de.galvimex.starface.module.ui.ContextMenu;
import de.galvimex.starface.module.ui.ContextMenuEntry;
import de.galvimex.starface.module.ui.IContext;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

import java.util.List;

import org.apache.commons.lang3.Validate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Control extends ModuleDesignerBijectionBase implements IContext
{

	private static final Logger log = LogManager.getLogger(Control.class);
	private String _entryId   = "";
	private String _componentId = "";

    @Override
	public String execute()
    {
  		return dispatch("moduleDesigner.development");
    }

	public String executeGlobalAction() 
	{
		try {
			// The global menu is looked up by _componentId, and the entry inside it by _entryId.
			ContextMenu<Control> menu = developmentForm.getFunctionList().getGlobalContextMenu(_componentId);
			ContextMenuEntry<Control> action = menu.getEntry(_entryId);
			if(action == null) {
				throw new AssertionError();
			}
			// The entry gets this controller as its context. The form is re-initialised only after
			// the action has changed the module.
			action.perform(this);
			
			developmentForm.init(module, moduleRegistry);
		} catch (Exception e) {
			log.error("Unable to perform action", e);
		}
		return validateModule("moduleDesigner.development");
	}

	public String fetchGlobalActions() {
		// Here the menu is looked up by _entryId. Its view state is refreshed against this context
		// before the same menu is handed to the JSON result.
		developmentForm.getFunctionList().getGlobalContextMenu(_entryId).updateViewState(this);
		super.setJSONproperty(developmentForm.getFunctionList().getGlobalContextMenu(_entryId));
		return "JSON";
	}
    
	private DevelopmentForm developmentForm;

	/***
	 * Sets the development form for the currently edited module
	 * @param developmentForm
	 */
    @In(name = "moduleDesigner.development", scope = ScopeType.CONVERSATION, nested = true)
    public void setDevelopmentForm(DevelopmentForm developmentForm)
	{
        this.developmentForm = developmentForm;
    }
    
    /***
     * Returns the development form for the currently edited module
     */
	public DevelopmentForm getDevelopmentForm()
	{
		return developmentForm;
	}
	
    /***
     * Creates a new function
     */
    public String createNewFunction()
    {
    	// Validate.notNull throws NullPointerException with the given message when the
    	// conversation holds no form or module.
    	Validate.notNull(developmentForm, "developmentForm=null");
    	Validate.notNull(module, "module=null");
    	
    	Function func = new Function();
    	func.setName("NewFunction");
    	
    	// The function must be in the list before selectFunction marks it as selected.
    	addNewFunction(func);
    	
    	developmentForm.selectFunction(func);
    	developmentForm.init(module, moduleRegistry);
    	// This must come after init: FunctionForm.init sets tab 2 as active, so calling it earlier
    	// would leave the edit tab shown instead of the settings tab.
    	developmentForm.getFunction().activateInitTab();
    	
    	return validateModule("moduleDesigner.development");
    }
    
    /***
     * Adds a function to the module
     * @param function
     */
    public void addNewFunction(Function function)
    {
    	// The assert is checked only when assertions are enabled, so a null would otherwise fail
    	// at the next line.
    	assert function != null;
    	
    	developmentForm.getFunctionList().addFunction(function);
    	
    	// If the module then holds exactly one function, the module entry point is pointed at it.
    	if(module.getFunctions().size() == 1) {
    		initEntryPoint(function);
    	}
    	
    	// The library form may not have been injected. When it exists, the package with this
    	// module's id gets the current function list as its components.
    	if(componentLibrary != null) {
    		PackageWrapper wrapper = componentLibrary.getPackageById(module.getId());
    		if(wrapper != null) {
    			wrapper.setComponents(module.getFunctions());
    		}
    	}
    }

    /***
     * Removes a function from the module
     */
    public String removeFunction()
    {
    	Validate.notNull(developmentForm, "developmentForm=null");
    	Validate.notNull(module, "module=null");
    	
    	// An unknown or null id gives null and nothing is removed, but the form is still
    	// re-initialised.
    	Function func = module.getFunctionById(functionId);
    	if(func != null) {
    		removeFunctionImpl(func);
    	}
    	
		developmentForm.init(module, moduleRegistry);
    	
   		return validateModule("moduleDesigner.development");
    }
    
    /***
     * Removes a function from the module
     * @param function
     */
    public void removeFunctionImpl(Function function)
    {
    	assert function != null;
    	// The guard avoids building the message string when trace logging is off.
    	if(log.isTraceEnabled())
    		log.trace("removing function: " + function.getName());
    	
        developmentForm.getFunctionList().removeFunction(function);
        // The selection is cleared only when the removed function was the selected one.
        if(developmentForm.getFunctionList().getSelectedFunction() != null && developmentForm.getFunctionList().getSelectedFunction().equals(function)) {
        	developmentForm.selectFunction(null);
        }
        
        // The entry points of the removed function lose their function reference, and the current
        // selection is offered as the new target. initEntryPoint ignores a null selection.
        List<EntryPoint> entryPoints = module.getEntryPointByFunction(function.getId());
        if(!entryPoints.isEmpty()) {
            for(EntryPoint entryPoint : entryPoints) {
            	entryPoint.setFunctionReference(null);
            }
        	
            initEntryPoint(developmentForm.getFunctionList().getSelectedFunction());
        }
        
        // This keeps the library package in step with the module after the removal, as
        // addNewFunction does after an add.
        if(componentLibrary != null) {
    		PackageWrapper wrapper = componentLibrary.getPackageById(module.getId());
    		if(wrapper != null) {
    			wrapper.setComponents(module.getFunctions());
    		}
    	}
        
        if(componentTreeForm != null) {
        	// This drops the cached tree data kept under the removed function's id.
        	componentTreeForm.clearCacheForExecutable(function.getId());
        }
    }
    
    
    /***
     * Select a function to edit
     */
    public String selectFunction()
    {
    	Validate.notNull(developmentForm, "developmentForm=null");
    	Validate.notNull(module, "module=null");
    	
    	if(log.isDebugEnabled())
    		log.debug("Select function with id=" + functionId);
    	
    	// An unknown id selects null. The selection also switches the function form to its edit
    	// tab.
    	developmentForm.selectFunction(module.getFunctionById(functionId));
    	
    	developmentForm.init(module, moduleRegistry);
    	
    	// Unlike create and remove, this returns the view name directly, without validateModule.
    	return "moduleDesigner.development";
    }
    
    /***
     * Initializes the entry points with default values if required
     * @param function
     */
    private void initEntryPoint(Function function)
    {
    	// initialize entrypoint data
    	if(!(module.getFunctions().contains(function)) || function == null) {
    		// The check skips null and any function not in the module. contains is evaluated
    		// first, so a null argument reaches it before the null test.
    		return;
    	}
    	// Only modules with a single entry point type get their module entry point set
    	// automatically.
    	if(!module.hasSingleEntryPointType()) {
    		return;
    	}
    	// The reference is taken from the function and stored on the entry point held by the
    	// inherited designer form's settings.
    	moduleDesignerForm.getSettings()
    				      .getEntryPointForm()
    					  .getModuleEntryPoint()
    					  .setFunctionReference(function.createReference());
    }

    
    //////////////////////////////////////////////////////////////////////////////////////
    // members
    private String functionId;
    

	private ComponentLibraryForm componentLibrary;
	
	/***
	 * Setter for the library form
	 * @param componentLibrary
	 */
	@In(name = "moduleDesigner.development.function.edit.componentLibrary", scope = ScopeType.CONVERSATION, nested = true)
	public void setComponentLibrary(ComponentLibraryForm componentLibrary)
	{
		this.componentLibrary = componentLibrary;
	}

	/***
	 * Setter for the function id
	 * @param functionId
	 */
	public void setFunctionId(String functionId)
	{
		this.functionId = functionId;
	}
	
    private ComponentTreeForm componentTreeForm;
	
	/**
	 * The setter is final, so subclasses cannot change how the tree form is injected.
	 */
	@In(name="moduleDesigner.development.function.edit.componentEditor.componentTree", scope = ScopeType.CONVERSATION, nested=true)
	public final void setComponentList(ComponentTreeForm componentList) {
		this.componentTreeForm = componentList;
	}

	public String getEntryId() {
		return _entryId;
	}

	public void setEntryId(String entryId) {
		this._entryId = entryId;
	}
	
	public String getComponentId() {
		return _componentId;
	}
	
	public void setComponentId(String componentId) {
		this._componentId = componentId;
	}
}
