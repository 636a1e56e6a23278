package de.galvimex.starface.module.core.model;

import de.galvimex.starface.Version;
import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.AGIServiceEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.EntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.LifeCycleEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.RpcEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.TimerEntryPoint;
import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.module.core.model.gui.ResourceKeyEntry;
import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.core.model.resource.FileType;
import de.galvimex.starface.module.core.model.resource.TypeFallBacks;
import de.galvimex.starface.module.core.model.statement.AbstractFunctionCallStatement;
import de.galvimex.starface.tags.KeyValue;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 
 * A Module is a container for a set of {@link Function functions}. Each function can be invoked by an
 * {@link EntryPoint entry point} which is configured within the module.
 * 
 * One or multiple {@link ModuleInstance module instances} can be created of a module, each holding its own
 * configuration.
 * 
 */
@XmlRootElement
public class Module extends ExecutableContainer implements Cloneable {
	
	private static final long serialVersionUID = 1L;
	/** the default name of the file in which the module descriptor is stored (zip file) */
	public static final String DEFAULT_FILENAME = "module-descriptor.xml"; //$NON-NLS-1$
	
	/** the folder in the module package structure that contains all resource files */
	public static final String DEFAULT_RESSOURCE_DIR = "res"; //$NON-NLS-1$
	
	/**
	 * Variable data directory.<br/>
	 * Can contain database files, module runtime data, and other data that may be created or used by module
	 * functions.<br/>
	 * Custom folder structures can be created within the variable data folder.
	 */
	public static final String VARDATA_DIR = "var";
	
	/**
	 * Path to the directory where each module instance can save data in a database.
	 */
	public static final String DB_DIR = VARDATA_DIR + "/db";
	
	/**
	 * Standard directory for module file storage.
	 */
	public static final String FILES_DIR = VARDATA_DIR + "/files";
	
	
	/** 
	 * Path to the directory where each module instance its log files are saved.
	 */
	public static final String LOG_DIR = VARDATA_DIR + "/log";
	
	/** 
	 * The default language for the module at creation. 
	 */
	public static final transient Locale DEFAULT_LOCALE = Locale.ENGLISH;

	/** List of all supported locales */
	private static final List<Locale> localeList = new ArrayList<>(Version.getSupportedLocales());

	/**
	 * Creates a new module and sets some default values.
	 * 
	 * @return the created module
	 */
	public static Module createNewModule() {
		Module mod = new Module();
		mod.setSpecVersion(5);
		return mod;
	}

	/**
	 * List of all {@link InputGUITab gui tabs} which belong to this module.
	 */
	private final List<InputGUITab> inputTabs = new LinkedList<>();
	/**
	 * List of all {@link EntryPoint entry points} which define how functions can be started.
	 */
	@Setter
	private List<EntryPoint> entryPoints = new ArrayList<EntryPoint>();
	
	/** whether this module is editable or not */
	@Setter
	private boolean editable = true;
	
	/** whether this module is internal and cannot be edited at all */
	@Setter
	private boolean internal;
	
	/** Describes the module's type. */
	private ModuleType moduleType;
	
	/** the short description of this module which can be displayed in tooltips */
	@Setter
	@Getter
	private String shortDescription = "";
	
	/** the date and time when the module was last changed */
	@Setter
	private long lastChangedTime = System.currentTimeMillis();
	
	/** an identifier which may contain the name and version of the Starface that created this module */
	@Setter
	@Getter
	private String createdWith;
	
	/** the stored hash of the password which is necessary to modify the modules code */
	@Setter
	@Getter
	private String writeHash;
	
	/**
	 * This sha1 hash is empty by default.<br>
	 * If it does not match the expected hash of the module, the module requires a license.
	 */
	@Getter
	private String noLicenseId = ""; 
	
	/** community module are requiring a valid license file */
	@Setter
	private boolean requiresLicense; 
	
	/**
	 * Default language for the module.
	 */
	@Setter
	@Getter
	private String defaultLocale = DEFAULT_LOCALE.getLanguage();
	
	/**
	 *  List of all resources additional information the server needs "what resource can be translated and which keys
	 *  exist in the res folder"
	 */
	@Setter
	@Getter
	private List<ResourceKeyEntry> resourceKeys = new ArrayList<>();
	
	/**
	 * This constructor is only used for serialization. To create a new module, use
	 * {@link Module#createNewModule()}.
	 */
	public Module() {
		setResources(new HashSet<>());
		moduleType = ModuleType.SERVICE;
	}
	
	@Override
	public void afterLoad() {
		super.afterLoad();
		checkLicenceRequirement();
		
		for(InputGUITab it : getGUITabs())
			it.afterLoad();
	}
	
	private void checkLicenceRequirement() {
		if (getSpecVersion() >= 5) {
			requiresLicense = !noLicenseId.equals(getDoNotLicenceHash());
		}
	}
	
	/**
	 * Checks the given password against the stored write hash.
	 * 
	 * @param password the password to check
	 * @return true if the password matches; false otherwise
	 */
	public boolean checkWritePassword(String password) {
		if(getSpecVersion() < 3) return false;
		
		String hash = hashPassword(password);
		return StringUtils.equalsIgnoreCase(hash, writeHash);
	}
	
	public void setWritePassword(String password) {
		this.writeHash = hashPassword(password);
	}

	/**
	 * Hashes the given (trimmed) password together with the {@link #getId() module id}.
	 * 
	 * @return the hashed password
	 */
	protected String hashPassword(String password) {
		password = StringUtils.trimToEmpty(password);
		return DigestUtils.sha1Hex(getId() + password);
	}
	
	private String getDoNotLicenceHash() {
		return DigestUtils.sha1Hex(
				new StringBuilder()
				.append(getId())
				.append(lastChangedTime)
				.append("STARFACE")
				.toString()
				);
	}
	
	/**
	 * Returns if the module must have a license or not.
	 * This value will be set in {@link #afterLoad()}.
	 * 
	 * @return if the module must have a license or not
	 */
	@XmlTransient
	public boolean getRequiresLicense() {
		return requiresLicense;
	}
	
	/**
	 * Renames the module id and refactors all references.
	 * 
	 * @param newModuleId the (valid) module id
	 */
	public void changeModuleId(String newModuleId) {
		for(AbstractFunctionCallStatement fcall : getFunctionCallsDeep()) {
			if(StringUtils.equals(getId(), fcall.getTarget().getTargetDomainId())) {
				fcall.getTarget().setTargetDomainId(newModuleId);
			}
		}
		
		for(EntryPoint ep : getEntryPoints()) {
			ObjectReference ref = ep.getFunctionReference();
			if(ref != null) {
				ref.setTargetDomainId(newModuleId);
			}
		}
		
		setId(newModuleId);
	}

	/**
	 * Creates a new module instance of this module.
	 * 
	 * @return the created module instance
	 */
	public ModuleInstance createModuleInstance() {
		ModuleInstance ret = new ModuleInstance();

		ret.setInputVars((List) SerializationUtils.clone((Serializable) getInputVars()));

		ret.setResources((Set) SerializationUtils.clone((Serializable) getResources()));

		for (FileResource res : ret.getFileResources()) {
			ret.removeResource(res.getId());
		}

		ret.setModuleReference(createReference());
		return ret;
	}

	/**
	 * Overridden to get also visible variables from {@link FileResource file resources}, which aren't a direct variable at creation.
	 */
	@Override
	public List<Variable> getAllVisibleVariables(VariableType type, boolean strict) {
		ArrayList<Variable> vars = new ArrayList<>(0);
		for(FileResource res : getFileResources()) { 
			if (VariableType.isAssignmentAllowed(res.getType().getVariableType(), type, strict)) { // manual file load
				this.addVarToList(vars, res.createVariable(), type, strict);
			} else { // load file name
				FileResource variant = res.searchForVariant(Locale.ROOT, false, FileType.getFileType(type), TypeFallBacks.DONT_FALLBACK);
				if(variant != null)  {
					Variable variable = res.createVariable();
					variable.setType(variant.getType().getVariableType());
					if(!vars.contains(variable)) {
						this.addVarToList(vars, variable, type, strict);
					} 
				} 
			}
		}
		return vars;
	}
	
	/**
	 * Returns a typed list of input gui tabs without calling super.
	 * 
	 * @return the list of gui tabs
	 */
	@XmlElement(name = "inputGUITabs")
	public List<InputGUITab> getGUITabs() {
		return inputTabs;
	}

	/**
	 * Returns the input gui tab by its id.<br>
	 * The id is case-sensitive.
	 * 
	 * @param id
	 *            the tab id
	 * @return the matching tab or null
	 */
	public InputGUITab getGUITabById(String id) {
		for (InputGUITab t : inputTabs) {
			if (t.getId().equals(id)) {
				return t;
			}
		}
		return null;
	}
	
	public void reorderGUITab(InputGUITab previous, InputGUITab tab) {
		inputTabs.remove(tab);
		
		int position = inputTabs.indexOf(previous) + 1;
		position = Math.min(position, inputTabs.size());
		position = Math.max(position, 0);
		
		inputTabs.add(position, tab);
	}
	
	/**
	 * Adds the gui tab if it is not null.
	 * 
	 * @param tab
	 *            the gui tab
	 */
	public void addGUITab(InputGUITab tab) {
		if (tab != null) {
			inputTabs.add(tab);
		}
	}

	/**
	 * Returns the gui tab by its name.<br>
	 * The name is case-sensitive.
	 * 
	 * @param tabName
	 *            the gui tab name
	 * @return the gui tab or null
	 */
	public InputGUITab getGUITabByName(String tabName) {
		if (tabName != null) {
			for (InputGUITab tab : inputTabs) {
				if (tabName.equals(tab.getName())) {
					return tab;
				}
			}
		}
		return null;
	}

	/**
	 * Removes the gui tab.
	 * 
	 * @param tab
	 *            the gui tab
	 * @return whether the tab was removed
	 */
	public boolean removeGUITab(InputGUITab tab) {
		return inputTabs.remove(tab);
	}

	/**
	 * Adds the entry point. All {@link Function functions} of a module can be accessed through entry points.
	 * 
	 * @param entryPoint
	 *            entry point to add
	 * @return true if added, false on error
	 */
	public boolean addEntryPoint(EntryPoint entryPoint) {
		return getEntryPoints().add(entryPoint);
	}

	/**
	 * Returns the entry point with the given name.
	 * 
	 * @param name
	 *            the entry point name
	 * @return null or the entry point (the first entry with that name)
	 */
	public EntryPoint getEntryPointByName(String name) {
		for (EntryPoint ep : entryPoints) {
			if (StringUtils.equals(name, ep.getName())) {
				return ep;
			}
		}
		return null;
	}

	/**
	 * Returns the entry point with the given id.
	 * 
	 * @param id
	 *            the entry point id
	 * @return <code>null</code> or the entry point with the given id
	 */
	public EntryPoint getEntryPointById(String id) {
		for (EntryPoint ep : entryPoints) {
			if (StringUtils.equals(id, ep.getId())) {
				return ep;
			}
		}
		return null;
	}
	
	/**
	 * Returns the service entry points whose config scope is in the given set.
	 * 
	 * @param scopeFilter
	 *            the accepted config scopes
	 * @return the matching entry points
	 */
	public List<AGIServiceEntryPoint> getAgiServiceEntryPoints(Set<AGIServiceEntryPoint.ConfigScope> scopeFilter) {
		List<AGIServiceEntryPoint> ret = getTypedEntryPoints(AGIServiceEntryPoint.class);
		
		ret.removeIf(ep ->{
			return !scopeFilter.contains(ep.getServiceScope());
		});
		
		return ret;
	}
	
	/**
	 * Returns the life cycle entry points whose stage is in the given set.
	 * 
	 * @param scopeFilter
	 *            the accepted stages
	 * @return the matching entry points
	 */
	public List<LifeCycleEntryPoint> getLifeCycleEntryPoints(Set<LifeCycleEntryPoint.Stage> scopeFilter) {
		List<LifeCycleEntryPoint> ret = getTypedEntryPoints(LifeCycleEntryPoint.class);
		
		ret.removeIf(ep ->{
			return !scopeFilter.contains(ep.getStage());
		});
		
		return ret;
	}
	
	/**
	 * Returns a list of entry points belonging to this function.
	 * 
	 * @param referencedFunctionId
	 *            referenced function id
	 * @return list of entry points (empty list if no entry point found for this function)
	 */
	public List<EntryPoint> getEntryPointByFunction(String referencedFunctionId) {
		List<EntryPoint> ret = new ArrayList<>();
		for (EntryPoint ep : entryPoints) {
			if (StringUtils.equals(ep.getReferencedFunctionId(), referencedFunctionId)) {
				ret.add(ep);
			}
		}
		return ret;
	}
	
	public List<AGIKernelEntryPoint> getAgiKernelEntryPoints() {
		return getTypedEntryPoints(AGIKernelEntryPoint.class);
	}
	
	public List<TimerEntryPoint> getTimerEntryPoints() {
		return getTypedEntryPoints(TimerEntryPoint.class);
	}
	
	public List<RpcEntryPoint> getRpcEntryPoints() {
		return getTypedEntryPoints(RpcEntryPoint.class);
	}
	
	private <E extends EntryPoint> List<E> getTypedEntryPoints(Class<E> type){
		List<E> ret = new ArrayList<>();
		
		for(EntryPoint ep : entryPoints) {
			if(ep.getClass().isAssignableFrom(type)){
				ret.add((E) ep);
			}
		}
		
		return ret;
	}
	
	/**
	 * Removes the given entry point.
	 * 
	 * @param entryPoint
	 *            the entry point
	 * @return true on success; false on error
	 */
	public boolean removeEntryPoint(EntryPoint entryPoint) {
		return entryPoints.remove(entryPoint);
	}
	
	/**
	 * Removes the entry point.
	 * 
	 * @param id
	 *            the entry point id
	 * @return true on success; false on error
	 */
	public boolean removeEntryPoint(String id) {
		EntryPoint e = getEntryPointById(id);
		return e != null && removeEntryPoint(e);
	}
	
	@Override
	public String toString() {
		return getId() + " (" + getName() + ")";
	}

	/**
	 * Returns the list of child functions.
	 * 
	 * @return the children list
	 */
	@SuppressWarnings("unchecked")
	@XmlTransient
	public List<Function> getFunctions() {
		return ((List<Function>) (List<?>) getChildren());
	}

	/**
	 * Returns a list of all public functions.
	 * 
	 * @return the list of public functions
	 */
	public List<Function> getPublicFunctions() {
		List<Function> ret = new ArrayList<>();
		for (Function func : getFunctions()) {
			if (func.getVisibility() == Visibility.Public) {
				ret.add(func);
			}
		}
		return ret;
	}

	/**
	 * Adds the function to the module.
	 * 
	 * @param function
	 *            the module function
	 */
	public void addFunction(Function function) {
		if (function != null) {
			function.setParent(this);
			addChild(function);
		}
	}

	/**
	 * Returns the function with the given name.
	 * 
	 * @param functionName the function name
	 * @return the function or null
	 */
	public Function getFunctionByName(String functionName) {
		if (functionName != null) {
			for (Function function : getFunctions()) {
				if (functionName.equals(function.getName())) {
					return function;
				}
			}
		}
		return null;
	}

	/**
	 * Removes the function from the module.
	 * 
	 * @param func
	 *            the function to remove
	 * @return true on success; false on error
	 */
	public boolean removeFunction(Function func) {
		return getChildren().remove(func);
	}
	
	/**
	 * Removes all functions with the given id from the module.
	 * 
	 * @param functionId
	 *            the id of the function to remove
	 */
	public void removeFunction(String functionId) {
		Function f = getFunctionById(functionId);
		if(f != null) {
			removeFunction(f);
			removeFunction(functionId);
		}
	}

	/**
	 * Returns the function with the given id.<br>
	 * The id is case-sensitive.
	 * 
	 * @param functionId
	 *            the function id
	 * @return the function or null
	 */
	public Function getFunctionById(String functionId) {
		if (functionId != null) {
			for (Function function : getFunctions()) {
				if (functionId.equals(function.getId())) {
					return function;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the function for the given reference (or null).
	 * 
	 * @param reference
	 *            the function reference
	 * @return the function or null
	 */
	public Function getFunction(ObjectReference reference) {
		if (reference == null) {
			return null;
		}
		return getFunctionById(reference.getTargetId());
	}
	
	/**
	 * Sorts the children of this module (the functions).
	 */
	public void sortFunctions() {
		Collections.sort(getChildren());
	}

	/**
	 * GETTER : Checks if this module can be edited.
	 * 
	 * @return	True if this module can be edited, else false.
	 */
	public boolean getEditable() {
		return editable;
	}

	@Override
	public Module clone() {
		return SerializationUtils.clone(this);
	}


	/**
	 * GETTER : Checks if this module is internal.
	 * 
	 * @return True if this module is internal, else false.
	 */
	@XmlTransient
	public boolean getInternal() {
		return internal;
	}

	/**
	 * Checks if this module is a built-in module.
	 * 
	 * @return whether the module is built-in or not
	 */
	public boolean isBuiltin() {
		return ModuleRegistry.isBuiltinModule(getId());
	}

	@Override
	public String getGUIString() {
		return getName();
	}

	/**
	 * All {@link Function functions} of a module can be accessed through entry points.
	 * 
	 * @return typed entry points list
	 */
	@XmlElementWrapper
	@XmlElementRef
	public List<EntryPoint> getEntryPoints() {
		return entryPoints;
	}
	
	/**
	 * Returns the resource key entries.
	 * @return resourceKeys
	 */
	@XmlElement(name="resourceKeys")
	public List<ResourceKeyEntry> getResourceKeys() {
		return resourceKeys;
	}
	
	/**
	 * Checks if the module has at least one public function.
	 * 
	 * @return whether the module has public functions
	 */
	public boolean hasPublicFunctions() {
		for (Function func : getFunctions()) {
			if (func.getVisibility() == Visibility.Public) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the type of this module.
	 * 
	 * @return the module type
	 */
	@XmlAttribute
	public ModuleType getModuleType() {
		return moduleType;
	}

	public void setModuleType(ModuleType moduleType) {
		if (moduleType == null) {
			this.moduleType = ModuleType.SERVICE;
		} else {
			this.moduleType = moduleType;
		}
	}

	/**
	 * Returns true for service and AGI modules.
	 * 
	 * @return whether the module is a service or AGI module
	 */
	public boolean hasSingleEntryPointType() {
		return moduleType == ModuleType.SERVICE || moduleType == ModuleType.AGI;
	}

	/**
	 * Returns an object reference to the first function of the module. If the module has no function
	 * <code>null</code> is returned.
	 * 
	 * @return the object reference
	 */
	public ObjectReference getDefaultFunctionReference() {
		Function function = null;
		List<Function> functions = getFunctions();
		if (functions != null && !functions.isEmpty()) {
			function = functions.iterator().next();
		}
		if (function != null) {
			return function.createReference();
		}
		return null;
	}

	/**
	 * The date when the module was last changed.
	 * 
	 * @return the last change time in MS
	 */
	@XmlAttribute
	public long getLastChangedTime() {
		return lastChangedTime;
	}

	@Override
	public void beforeSave() {
		super.beforeSave();
		
		setSpecVersion(5);
		
		if (StringUtils.isBlank(writeHash)) {
			setWritePassword("");
		}
		
		if (requiresLicense) {
			noLicenseId = "";
		} else {
			noLicenseId = getDoNotLicenceHash();
		}
	}
	
	/** SETTER for path {@link #noLicenseId} */
	public void setNoLicenseId(String noLicenseId) {
		
		if (noLicenseId == null) {
			return;
		}
		
		this.noLicenseId = noLicenseId;
	}
	
	// A module only accepts functions as children.

	@Override
	public void addChild(ExecutableObject child) {
		assert child instanceof Function;
		super.addChild(child);
	}

	@Override
	public void addChild(int index, ExecutableObject child) {
		assert child instanceof Function;
		super.addChild(index, child);
	}

	@Override
	void insertChildAfter(ExecutableObject child, ExecutableObject previousChild) {
		assert child instanceof Function;
		super.insertChildAfter(child, previousChild);
	}

	/**
	 * Creates the name resource key entry if no resource keys exist yet. It covers all supported languages on
	 * the server.
	 */
	public void initResourceKeys() {
		if (getResourceKeys().isEmpty()) {
			addResourceKeyForName(localeList.stream().map(locale -> {
				String v = "";
				if (locale.getLanguage().equals(defaultLocale)) {
					v = getGUIString();
				}
				return new KeyValue(locale.getLanguage(), v);
			}).collect(Collectors.toList()));
		}
	}
	
	/**
	 * Adds resource key entry on the basis of an exisitng module
	 * @param entries
	 *            given Resource Key
	 */
	private void addResourceKeyForName(List<KeyValue> entries) {
		ResourceKeyEntry entry = new ResourceKeyEntry();
		entry.setPropertyName(ResourceKeyEntry.PropertyName.NAME);
		entry.setEntries(entries);
		
		entry.setKey("module." + ResourceKeyEntry.PropertyName.NAME.getName() + "{" + getId() + "}");

		getResourceKeys().add(entry);
	}
	
	/**
	 * Returns the localized name of the module according to the module's locale and the provided language.<br/>
	 * If the localization exists, return the localized name for the provided language.<br/>
	 * If the localization does not exist, return the default language version.
	 * 
	 * @param locale
	 * 			the current locale to load
	 * @return
	 * 			the localized module name
	 */
	public String getLocalizedName(Locale locale) {
		String lang = locale.getLanguage();
		String localizedName = "";
		
		Optional<ResourceKeyEntry> resourceKeyEntry = getNameResourceKey(); 
		
		if (resourceKeyEntry.isPresent()) {
			List<KeyValue> names = resourceKeyEntry.get().getEntries().stream().filter(kv -> !kv.getValue().isEmpty()).toList();
			
			if(names.size() > 1) {
				Optional<KeyValue> keyValue = resourceKeyEntry.get().getEntries().stream().filter(kv -> kv.getKey().equals(lang)).findFirst();
				
				// this resource key exists and contains the current language
				if(keyValue.isPresent()) {
					localizedName = keyValue.get().getValue();
				}
			}
		} 
		if(localizedName.isEmpty()){
			localizedName = getGUIString();
		}
		
		return localizedName;
	}
	
	/**
	 * Returns the ResourceKeyEntry for the Name
	 * @return
	 * 		ResourceKeyEntry for the Name
	 */
	private Optional<ResourceKeyEntry> getNameResourceKey() {
		return getResourceKeys().stream().filter(resourceKeyEntry -> resourceKeyEntry.getPropertyName() == ResourceKeyEntry.PropertyName.NAME).findFirst();
	}
	
	
}
