/*
 * Serves the component library to the browser as JSON. Each action builds a fresh JSONObject in
 * the shared json field and fills it with a category, an id or rendered HTML entries. It then
 * hands the object to setJSONproperty and returns the "JSON" result. Package blocks come from
 * PackageComponent, and the component blocks of opened packages come from ModuleComponent, both
 * bound to the current servlet request. The wrappers come from the injected ComponentLibraryForm,
 * so opening a package changes state that later listings reuse.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentLibrary;

import de.galvimex.starface.gui.component.ModuleComponent;
import de.galvimex.starface.gui.component.PackageComponent;
import de.galvimex.starface.module.core.model.ExecutableObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.sf.json.JSONObject;

import org.apache.struts2.ServletActionContext;

public class AjaxControl extends Control
{
	/**
	 * Each action assigns a new object before putJsonEntries writes into it, so putJsonEntries
	 * must never run before that assignment.
	 */
	JSONObject json;
	
	/**
	 * Gibt alle Packages und deren Komponenten als JSON zurück
	 * 
	 * @return
	 */
	@Override
	public String execute()
	{
		json = new JSONObject();
		json.put("category", componentLibrary.getCategory());
		putJsonEntries(getPackageEntries(componentLibrary.getPackages()));
		setJSONproperty(json);
		return "JSON";
	}
	
	public String search() 
	{
		json = new JSONObject();
		json.put("category", componentLibrary.getCategory());
		// searchLibrary returns new wrappers holding only the components whose name contains the
		// term. A non-blank term marks them extended, so matching packages render opened.
		putJsonEntries(getPackageEntries(componentLibrary.searchLibrary(searchTerm)));
		setJSONproperty(json);
		return "JSON";
	}
	
	public String selectCategory() 
	{
		componentLibrary.setCategory(category);
		// The new category changes which list getPackages returns, so execute answers with that
		// category's packages.
		return execute(); 
	}
	
	
	/**
	 * Liefert alle Package-HTML Blöcke 
	 * 
	 * @param packageList
	 * @return
	 */
	private List<String> getPackageEntries (List<PackageWrapper> packageList) 
	{
		// Resolves to the static single-package overload, giving one HTML block per package in
		// list order.
		return packageList.stream().map(AjaxControl::getPackageEntries).toList();
	}
	
	/**
	 * Liefert alle Komponenten-HTML Blöcke eines Package
	 * 
	 * @param wrapper
	 * @return
	 */
	private List<String> getComponentEntries(PackageWrapper wrapper) 
	{
		List<String> entries = new ArrayList<>();
		
		// A collapsed package sends an empty entries list, so the client shows none of its
		// components.
		if (!wrapper.isExtended())
		{
			return entries;
		}
		
		for(ExecutableObject object : wrapper.getComponents())
		{
			ModuleComponent moduleComponent = new ModuleComponent();
			moduleComponent.setRequest(ServletActionContext.getRequest());
			moduleComponent.setAlt(object.getEscapedDescription());
			moduleComponent.setId(object.getId());
			moduleComponent.setCaption(object.getName());
			moduleComponent.setType(object.getHintName());
			moduleComponent.setDomain(wrapper.getId());
			entries.add(moduleComponent.getHTML());
		}
		
		return entries;
	}
	
	/**
	 * Liefert einen Package-Block
	 * 
	 * @param wrapper
	 * @return
	 */
	private static String getPackageEntries(PackageWrapper wrapper) 
	{
		PackageComponent packageComponent = new PackageComponent();
		packageComponent.setRequest(ServletActionContext.getRequest());
		packageComponent.setId(wrapper.getId());
		packageComponent.setCaption(wrapper.getLabel());
		packageComponent.setDisplayExtended(wrapper.isExtended());
		packageComponent.setChildren(wrapper.getComponents());
		return packageComponent.getHTML();
	}
	
	
	/**
	 * Öffnet ein Package-Object in der Komponentenbibliothek
	 * 
	 * @return
	 */ 
	@Override
	public String extendPackage()
	{
		Objects.requireNonNull(componentLibrary);
		PackageWrapper wrapper = componentLibrary.getPackageById(packageId);
		if (wrapper != null)
		{
			// Stored on the cached wrapper, so later execute calls also render this package opened
			// or closed.
			wrapper.setExtended(extended);
			json = new JSONObject();
			json.put("id", wrapper.getId());
			json.put("extended", wrapper.isExtended());
			putJsonEntries(getComponentEntries(wrapper));
			setJSONproperty(json);
		}
		
		return "JSON";
	}
	
	/**
	 * Setzt die Komponentenliste auf die gewünschte Property des JSON Objectes
	 * 
	 * @param entries
	 */
	private void putJsonEntries(List<String> entries) 
	{
		json.put("entries", entries);
	}
	
	public String displayComponentInfo() 
	{
		Objects.requireNonNull(componentLibrary);
		PackageWrapper wrapper = componentLibrary.getPackageById(packageId);
		if (wrapper != null)
		{
			// getComponentById returns null when componentId names no component of this package;
			// then no JSON property is set for this request.
			ExecutableObject component = wrapper.getComponentById(componentId);
			if (component != null)
			{
				String componentDescription = component.getEscapedDescription();
				json = new JSONObject();
				json.put("id", wrapper.getId());
				json.put("componentId", componentId);
				json.put("description", componentDescription);
				setJSONproperty(json);
			}
		}
		
		return "JSON";
	}
}
