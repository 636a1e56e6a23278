/*
 * Base request action for the component library. Request values fill the package, component,
 * search and category fields, and both forms are injected from conversation scope. extendPackage
 * here only records the open state on the cached package, while AjaxControl overrides it to also
 * reply with JSON.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentLibrary;

import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.starface.module.designer.development.function.FunctionForm;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Base class to retrieve component steps
 * 
 */
public class Control extends ModuleDesignerBijectionBase
{
	ComponentLibraryForm componentLibrary;
	FunctionForm functionForm;
	
	@Getter @Setter
	String packageId;
	@Setter
	String componentId;
	@Getter @Setter
	String searchTerm;
	@Setter @Getter
	boolean extended;
	int category;
	
	public String execute()
	{
		return "moduleDesigner.development.function";
	}
	
	/**
	 * Klappt ein Package der Komponentenbibliothek ein bzw aus
	 * 
	 * @return
	 */
	public String extendPackage()
	{
		Objects.requireNonNull(componentLibrary);
		PackageWrapper wrapper = componentLibrary.getPackageById(packageId);
		// An unknown or null packageId finds no wrapper, and the action just returns the page
		// result.
		if (wrapper != null) 
		{
			wrapper.setExtended(extended);
		}
		
		return "moduleDesigner.development.function";
	}
	
	@In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.development.function.edit.componentLibrary", nested = true)
	public void setComponentLibrary(ComponentLibraryForm componentLibrary)
	{
		this.componentLibrary = componentLibrary;
	}

	@In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.development.function", nested = true)
	public void setFunctionForm(FunctionForm functionForm)
	{
		this.functionForm = functionForm;
	}
	
	/**
	 * Setzt die Kategorie
	 * 
	 * @param category
	 */
	public void setCategory(int category)
	{
		this.category = category;
		// Dereferences componentLibrary, so the library must be injected before this setter runs,
		// or it throws NullPointerException.
		componentLibrary.setCategory(this.category);
	}
	
}
