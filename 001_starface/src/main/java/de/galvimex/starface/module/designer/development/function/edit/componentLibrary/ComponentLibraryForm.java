package de.galvimex.starface.module.designer.development.function.edit.componentLibrary;

import de.galvimex.commons.comparator.PropertyComparator;
import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * Die Componentenbibliothek wird erstellt.<br>
 * Sie enthält alle Module und sämtliche Engine Funktionen mit jeweils der<br>
 * ID, Label und Komponentenliste zu den Packages
 *
 */
public class ComponentLibraryForm
{
	
	/**
	 * Id of the language elements package, which is also its key in the cache.
	 */
	public static final String LANGUAGE_CONSTRUCTS_KEY = "starface.lang";
	
	private static final String LANGUAGE_CONSTRUCTS_NAME = "Basic Components";
	private static final String LANGUAGE_CONSTRUCTS_DESC = "This package provides all fundamental programming constructs.";
	private static final String CURRENT_MODULE_DESC = "This package provides all functions of the current module.";
	
	@Getter
	private List<PackageWrapper> libraryList = new ArrayList<>(0);
	@Getter
	private List<PackageWrapper> moduleList = new ArrayList<>(0);
	/**
	 * Maps package id to wrapper for both lists and holds the same instances. Expanding a package
	 * found through getPackageById therefore changes what the lists render.
	 */
	private final Map<String, PackageWrapper> cache = new HashMap<>(40);
	/**
	 * 0 selects the library list; any other value selects the module list.
	 */
	@Getter @Setter
	private int category;
	
	/**
	 * Initialisert die Listen der öffentlichen Libraries und Module
	 * 
	 * @param moduleRegistry
	 * @param workingModule
	 */
	public void init(ModuleRegistry moduleRegistry, Module workingModule) 
	{
		Objects.requireNonNull(moduleRegistry, "moduleRegistry=null");
		Objects.requireNonNull(workingModule, "workingModule=null");
		// Cleared first so that packages of modules that are no longer present cannot be looked
		// up.
		cache.clear();
		libraryList = initLibraryList(moduleRegistry, workingModule);
		moduleList = initModulesList(moduleRegistry, workingModule);
	}
	
	/**
	 * Filtert die Liste nach dem Suchwort und erstellt eine neue Liste
	 *  
	 * @param filter
	 * @return
	 */
	public List<PackageWrapper> searchLibrary(String filter) 
	{
		List<PackageWrapper> resultList = new ArrayList<>();
		List<PackageWrapper> sourceList = getCategory() == 0 ? getLibraryList() : getModuleList();
		sourceList.forEach(packageWrapper -> {
			List<ExecutableObject> componentList = new ArrayList<>();
			packageWrapper.getComponents().forEach(component -> {
				if (StringUtils.isBlank(filter) || StringUtils.containsIgnoreCase(component.getName(), filter))
				{
					componentList.add(component);
				}
			});
			
			// Packages without a matching component are dropped from the result.
			if (!componentList.isEmpty())
			{
				// Copies are not cached. Expanding a package afterwards changes the cached wrapper
				// with the same id, not this copy.
				PackageWrapper resultPackage = new PackageWrapper();
				resultPackage.setDescription(packageWrapper.getDescription());
				resultPackage.setId(packageWrapper.getId());
				resultPackage.setLabel(packageWrapper.getLabel());
				// false keeps the source order, which is already sorted.
				resultPackage.setComponents(componentList, false);
				// componentList is non-empty here, so a result is expanded exactly when the filter
				// is not blank.
				resultPackage.setExtended(StringUtils.isNotBlank(filter) && !resultPackage.getComponents().isEmpty());
				resultList.add(resultPackage);
			}
		});
		return resultList;
	}
	
	/**
	 * Liste der öffentlichen Libraries
	 * 
	 * @param moduleRegistry
	 * @param workingModule
	 * @return
	 */
	private List<PackageWrapper> initLibraryList(ModuleRegistry moduleRegistry, Module workingModule) 
	{
		List<PackageWrapper> packageList = initPackageList(moduleRegistry, workingModule, true, false);
		PackageWrapper langElements = initPackage(new PackageWrapper(), ModuleRegistry.getLanguageElements(), LANGUAGE_CONSTRUCTS_DESC, LANGUAGE_CONSTRUCTS_KEY, LANGUAGE_CONSTRUCTS_NAME, false);
		// Added after the label sort so the language elements always come first. Their components
		// keep the given order.
		packageList.addFirst(langElements);
		cache.put(langElements.getId(), langElements);
		return packageList;
	}
	
	/**
	 * Liste der öffentlichen Module
	 * 
	 * @param moduleRegistry
	 * @param workingModule
	 * @return
	 */
	private List<PackageWrapper> initModulesList(ModuleRegistry moduleRegistry, Module workingModule) 
	{
		List<PackageWrapper> packageList = initPackageList(moduleRegistry, workingModule, false, false);
		PackageWrapper currentModule = initPackageFromModule(new PackageWrapper(), workingModule);
		// The working module is excluded by initPackageList and placed first here.
		packageList.addFirst(currentModule);
		cache.put(currentModule.getId(), currentModule);
		return packageList;
	}
	
	public void refreshModuleList(ModuleRegistry moduleRegistry, Module workingModule) 
	{
		List<PackageWrapper> packageList = initPackageList(moduleRegistry, workingModule, false, true);
		// Reuses cached wrappers, so their expanded state survives. If the cache has no wrapper
		// for an id, initPackage creates a new one.
		PackageWrapper currentPackage = initPackageFromModule(cache.get(workingModule.getId()), workingModule);
		packageList.addFirst(currentPackage);
		cache.put(currentPackage.getId(), currentPackage);
		moduleList = packageList;
	}
	
	/**
	 * Erstellt eine Liste von Package Components
	 * 
	 * @param moduleRegistry
	 * @param workingModule
	 * @param internalModules
	 * @param update
	 * @return
	 */
	private List<PackageWrapper> initPackageList(ModuleRegistry moduleRegistry, Module workingModule, boolean internalModules, boolean update) 
	{
		List<PackageWrapper> packageList = new ArrayList<>(20);
		
		/* Erzeugt eine Liste von Packages für das Template */
		moduleRegistry.getModuleIdsNames(internalModules, true, Locale.ENGLISH).stream()
					  /* Das aktuelle Modul wird übersprungen */
					  .filter(modulePackage -> !StringUtils.equals(workingModule.getId(), modulePackage.getKey()))
					  .map(modulePackage -> moduleRegistry.getModule(modulePackage.getKey()))
					  .filter(Module::hasPublicFunctions)
					  .forEach(module -> {
						  // The public functions are copied because setComponents sorts the list
						  // it receives in place. With update set, existing cached wrappers are
						  // refilled instead of replaced.
						  PackageWrapper packageWrapper = initPackage(update ? cache.get(module.getId()) : new PackageWrapper(), new ArrayList<>(module.getPublicFunctions()), module.getEscapedDescription(), module.getId(), module.getName(), true);
						  packageList.add(packageWrapper);
						  cache.put(packageWrapper.getId(), packageWrapper);
					  });
		
		/* Nach Label sortieren */
		packageList.sort(new PropertyComparator<>("label", true));
		return packageList;
	}
	
	
	/**
	 * Befüllt ein Package mit den übergebenen Methoden als Components
	 * 
	 * @param packageWrapper
	 * @param functionList
	 * @param packageDescT
	 * @param packageId
	 * @param packageLabel
	 * @param orderByName
	 * @return
	 */
	private PackageWrapper initPackage(@Nullable PackageWrapper packageWrapper, List<? extends ExecutableObject> functionList, String packageDescT, String packageId, String packageLabel, boolean orderByName) 
	{
		// An existing wrapper is refilled and keeps its extended flag.
		if (packageWrapper == null) 
		{
			packageWrapper = new PackageWrapper();
		}
		
        packageWrapper.setComponents(functionList, orderByName);
        packageWrapper.setDescription(packageDescT);
        packageWrapper.setId(packageId);
        packageWrapper.setLabel(packageLabel);
        return packageWrapper;
	}
	
	/**
	 * Liste der Funktionen des aktuellen Moduls
	 * 
	 * @param packageWrapper
	 * @param module
	 * @return
	 */
	private PackageWrapper initPackageFromModule(PackageWrapper packageWrapper, Module module) 
	{
		return initPackage(packageWrapper, module.getFunctions(), CURRENT_MODULE_DESC, module.getId(), module.getName(), true);
	}
	
	/**
	 * Liefert ein Package anhand seiner ID oder null, wenn keine gefunden wurde.
	 * 
	 * @param id
	 * @return
	 */
	public PackageWrapper getPackageById(String id) 
	{
		// Searches both categories, whichever one is currently selected.
		if (id != null) 
		{
			return cache.get(id);
		}
		
		return null;
	}
	
	public List<PackageWrapper> getPackages()
	{
		if (category == 0) 
		{
			return getLibraryList();
		}
		
		return getModuleList();
	}
}
