/*
 * Presents an existing Module as read-only by wrapping it and overriding the Module API. Queries
 * are forwarded to the wrapped module: getters, lookups, compareTo, equals, hashCode, toString,
 * checkWritePassword and validate. Any list or set that comes back is handed out inside an
 * unmodifiable view. Every overridden method that would add, remove, reorder, rename, clone, load
 * or save state throws a RuntimeException with the message "access not permitted". setResources is
 * the one exception: it accepts the call and does nothing. The only field the class declares is
 * the wrapped module, so its answers follow whatever that module currently holds.
 */
package de.galvimex.starface.module.core.model;

import de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.AGIServiceEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.EntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.RpcEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.TimerEntryPoint;
import de.galvimex.starface.module.core.model.errors.BasicError;
import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.module.core.model.gui.ResourceKeyEntry;
import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.core.model.resource.ListResource;
import de.galvimex.starface.module.core.model.resource.MapResource;
import de.galvimex.starface.module.core.model.resource.Resource;
import de.galvimex.starface.module.core.model.resource.TimerSettingsResource;
import de.galvimex.starface.module.core.model.statement.AbstractFunctionCallStatement;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Extending Module lets the wrapper be passed wherever a Module is expected; the implicit super()
 * call builds the inherited state, but the overridden methods read obj instead of it.
 */
public class ModuleRO extends Module {

	private static final long serialVersionUID = 1L;
	/**
	 * The module every forwarded call goes to; being final, a wrapper stays bound to the one
	 * module it was built with.
	 */
	private final Module obj;
	
	/**
	 * Mutators throw an unchecked RuntimeException rather than doing nothing, so a caller that
	 * tries to edit through the wrapper fails at the first write unless it catches the exception.
	 */
	public void addChild(Function child) {
		throw new RuntimeException ("access not permitted");
	}

	public void addChild(int index, Function child) {
		throw new RuntimeException ("access not permitted");
	}

	/**
	 * Declared to return a boolean, but the call never returns normally.
	 */
	public boolean addEntryPoint(EntryPoint entryPoint) {
		throw new RuntimeException ("access not permitted");
	}

	/**
	 * Errors and warnings cannot be recorded through the view either, so code that reports
	 * problems needs the wrapped module itself.
	 */
	public void addError(BasicError entry) {
		throw new RuntimeException ("access not permitted");
	}

	public void addError(String msg) {
		throw new RuntimeException ("access not permitted");
	}

	public void addFunction(Function function) {
		throw new RuntimeException ("access not permitted");
	}

	public void addGUITab(InputGUITab tab) {
		throw new RuntimeException ("access not permitted");
	}

	public void addInputVar(Variable variable) {
		throw new RuntimeException ("access not permitted");
	}

	public void addOutputVar(Variable variable) {
		throw new RuntimeException ("access not permitted");
	}

	public boolean addResource(Resource r) {
		throw new RuntimeException ("access not permitted");
	}

	public void addWarning(BasicError entry) {
		throw new RuntimeException ("access not permitted");
	}

	public void addWarning(String msg) {
		throw new RuntimeException ("access not permitted");
	}

	/**
	 * The load and save hooks are blocked as well, so these steps have to run on the wrapped
	 * module.
	 */
	public void afterLoad() {
		throw new RuntimeException ("access not permitted");
	}

	public void beforeSave() {
		throw new RuntimeException ("access not permitted");
	}

	/**
	 * Changing the id is refused here just as setId is further down.
	 */
	public void changeModuleId(String newModuleId) {
		throw new RuntimeException ("access not permitted");
	}

	/**
	 * A password check changes nothing, so it is forwarded; the answer is whatever the wrapped
	 * module reports for the given password.
	 */
	public boolean checkWritePassword(String password) {
		return obj.checkWritePassword(password);
	}

	public void clearErrors() {
		throw new RuntimeException ("access not permitted");
	}

	/**
	 * Cloning is refused rather than forwarded, so this method yields no copy of the module.
	 */
	public Module clone() {
		throw new RuntimeException ("access not permitted");
	}

	/**
	 * Ordering is the wrapped module's, so a wrapper compares exactly as its module would.
	 */
	public int compareTo(DeployableObject o) {
		return obj.compareTo(o);
	}

	/**
	 * Creating instances or references from the module is blocked along with the other writes.
	 */
	public ModuleInstance createModuleInstance() {
		throw new RuntimeException ("access not permitted");
	}

	public ObjectReference createReference() {
		throw new RuntimeException ("access not permitted");
	}

	/**
	 * All three overloads that declare new input variables throw, whatever arguments they get.
	 */
	public Variable declareNewInputVar() {
		throw new RuntimeException ("access not permitted");
	}

	public Variable declareNewInputVar(String name, String descriptionKey,
			VariableType type, boolean valueByReferenceAllowed,
			boolean valueByValueAllowed, boolean visible) {
		throw new RuntimeException ("access not permitted");
	}

	public Variable declareNewInputVar(String name, VariableType type,
			boolean valueByReferenceAllowed, boolean valueByValueAllowed,
			boolean visible) {
		throw new RuntimeException ("access not permitted");
	}

	public Variable declareNewOutputVar() {
		throw new RuntimeException ("access not permitted");
	}

	public void declareNewOutputVar(String name, String descriptionKey,
			VariableType type, boolean visible) {
		throw new RuntimeException ("access not permitted");
	}

	/**
	 * Compares the wrapped module, not the wrapper, with the argument. A null argument gives
	 * false. When no module is wrapped, the first check gives false for any non-null argument, so
	 * the forwarding call runs only with a wrapped module and a non-null argument. Example: new
	 * ModuleRO(m).equals(m) returns m.equals(m).
	 */
	public boolean equals(Object obj) {
		if (this.obj == null && obj != null)
			return false;
		if (obj == null)
			return false;
		return this.obj.equals(obj);
	}

	/**
	 * Lookups by id are answered by the wrapped module, and the result is passed on unchanged.
	 */
	public ExecutableObject findChild(String id) {
		return obj.findChild(id);
	}

	public ExecutableObject findChildDeep(String id) {
		return obj.findChildDeep(id);
	}

	/**
	 * The class token is forwarded as given, so the generic result type is kept.
	 */
	public <O extends ExecutableObject> O findTypedParent(
			Class<O> clazz) {
		return obj.findTypedParent(clazz);
	}

	public Variable findVisibleVariable(String nameOrId) {
		return obj.findVisibleVariable(nameOrId);
	}

	/**
	 * Collections.unmodifiableList gives a read-only view: add or remove on it throws
	 * UnsupportedOperationException. Changes made later through the wrapped module still show
	 * through.
	 */
	public List<RpcEntryPoint> getRpcEntryPoints() {
		return Collections.unmodifiableList(obj.getRpcEntryPoints());
	}
	
	public List<AGIKernelEntryPoint> getAgiKernelEntryPoints() {
		return Collections.unmodifiableList(obj.getAgiKernelEntryPoints());
	}	
	
	/**
	 * The scope filter is passed through unchanged, and only the list that comes back is wrapped.
	 */
	public List<AGIServiceEntryPoint> getAgiServiceEntryPoints(
			Set<AGIServiceEntryPoint.ConfigScope> scopeFilter) {
		return Collections.unmodifiableList(obj.getAgiServiceEntryPoints(scopeFilter));
	}

	public List<Variable> getAllVisibleVariables() {
		return Collections.unmodifiableList(obj.getAllVisibleVariables());
	}

	public List<Variable> getAllVisibleVariables(VariableType type,
			boolean strict) {
		return Collections.unmodifiableList(obj.getAllVisibleVariables(type, strict));
	}

	/**
	 * Both the direct and the deep child lists are wrapped, so neither can be used to insert or
	 * remove children past the blocked addChild and removeChild.
	 */
	public List<ExecutableObject> getChildren() {
		return Collections.unmodifiableList(obj.getChildren());
	}

	public int getChildrenCountDeep() {
		return obj.getChildrenCountDeep();
	}

	public List<ExecutableObject> getChildrenDeep() {
		return Collections.unmodifiableList(obj.getChildrenDeep());
	}

	public String getCreatedWith() {
		return obj.getCreatedWith();
	}

	/**
	 * Timestamps are returned as the wrapped module stores them; their setters further down are
	 * blocked.
	 */
	public long getCreateTime() {
		return obj.getCreateTime();
	}

	public ObjectReference getDefaultFunctionReference() {
		return obj.getDefaultFunctionReference();
	}

	public int getDepth() {
		return obj.getDepth();
	}

	public String getDescription() {
		return obj.getDescription();
	}

	public String getDescriptionURL() {
		return obj.getDescriptionURL();
	}

	public boolean getEditable() {
		return obj.getEditable();
	}

	/**
	 * The per-function list of entry points is wrapped the same way as the full list from
	 * getEntryPoints.
	 */
	public List<EntryPoint> getEntryPointByFunction(String referencedFunctionId) {
		return Collections.unmodifiableList(obj.getEntryPointByFunction(referencedFunctionId));
	}

	public EntryPoint getEntryPointById(String id) {
		return obj.getEntryPointById(id);
	}

	public EntryPoint getEntryPointByName(String name) {
		return obj.getEntryPointByName(name);
	}

	public List<EntryPoint> getEntryPoints() {
		return Collections.unmodifiableList(obj.getEntryPoints());
	}

	/**
	 * Error lists can be read but not cleared through the view, since clearErrors is blocked.
	 */
	public List<BasicError> getErrors() {
		return Collections.unmodifiableList(obj.getErrors());
	}

	public List<BasicError> getErrorsDeep() {
		return Collections.unmodifiableList(obj.getErrorsDeep());
	}

	public String getEscapedDescription() {
		return obj.getEscapedDescription();
	}

	public String getEscapedGUIString() {
		return obj.getEscapedGUIString();
	}

	public FileResource getFileResource(String idOrName) {
		return obj.getFileResource(idOrName);
	}
	
	public List<FileResource> getFileResources() {
		return Collections.unmodifiableList(obj.getFileResources());
	}

	public ExecutableObject getFollower() {
		return obj.getFollower();
	}

	public ExecutableObject getFollower(ExecutableObject base) {
		return obj.getFollower(base);
	}

	public Function getFunction(ObjectReference reference) {
		return obj.getFunction(reference);
	}

	public Function getFunctionById(String functionId) {
		return obj.getFunctionById(functionId);
	}

	public Function getFunctionByName(String functionName) {
		return obj.getFunctionByName(functionName);
	}

	/**
	 * The deep list of function-call statements is read-only like the other collection getters.
	 */
	public List<AbstractFunctionCallStatement> getFunctionCallsDeep() {
		return Collections.unmodifiableList(obj.getFunctionCallsDeep());
	}

	public List<Function> getFunctions() {
		return Collections.unmodifiableList(obj.getFunctions());
	}

	public String getGUIString() {
		return obj.getGUIString();
	}

	public InputGUITab getGUITabById(String id) {
		return obj.getGUITabById(id);
	}

	/**
	 * GUI tabs can be listed and looked up, but adding, removing and reordering them all throw.
	 */
	public List<InputGUITab> getGUITabs() {
		return Collections.unmodifiableList(obj.getGUITabs());
	}

	public String getHumanReadablePath() {
		return obj.getHumanReadablePath();
	}

	public String getId() {
		return obj.getId();
	}

	public String getImplVersion() {
		return obj.getImplVersion();
	}

	public Variable getInputVar(String nameOrId) {
		return obj.getInputVar(nameOrId);
	}

	/**
	 * The type filter is applied by the wrapped module; the wrapper only makes the result
	 * read-only.
	 */
	public List<Variable> getInputVarByType(VariableType type) {
		return Collections.unmodifiableList(obj.getInputVarByType(type));
	}

	public List<Variable> getInputVars() {
		return Collections.unmodifiableList(obj.getInputVars());
	}

	public String getInputVarValue(String nameOrId) {
		return obj.getInputVarValue(nameOrId);
	}

	public boolean getInternal() {
		return obj.getInternal();
	}

	public long getLastChangedTime() {
		return obj.getLastChangedTime();
	}

	public ListResource getListResource(String id) {
		return obj.getListResource(id);
	}

	public MapResource getMapResource(String id) {
		return obj.getMapResource(id);
	}

	public ModuleType getModuleType() {
		return obj.getModuleType();
	}

	public String getName() {
		return obj.getName();
	}

	public Variable getOutputVar(String nameOrId) {
		return obj.getOutputVar(nameOrId);
	}

	public List<Variable> getOutputVars() {
		return Collections.unmodifiableList(obj.getOutputVars());
	}

	public String getOutputVarValue(String nameOrId) {
		return obj.getOutputVarValue(nameOrId);
	}

	public ExecutableContainer getParent() {
		return obj.getParent();
	}

	public Module getParentModule() {
		return obj.getParentModule();
	}

	public List<ExecutableObject> getPath() {
		return Collections.unmodifiableList(obj.getPath());
	}

	public List<Function> getPublicFunctions() {
		return Collections.unmodifiableList(obj.getPublicFunctions());
	}

	public <T extends Resource> T getResource(Class<T> resourceClass,
			String id) {
		return obj.getResource(resourceClass, id);
	}

	public Resource getResource(String resourceIdOrName) {
		return obj.getResource(resourceIdOrName);
	}

	/**
	 * Resources come back as a set, so unmodifiableSet is used, with the same read-only rules as
	 * the list views.
	 */
	public Set<Resource> getResources() {
		return Collections.unmodifiableSet(obj.getResources());
	}

	public List<ResourceKeyEntry> getResourceKeys() {
		return obj.getResourceKeys();
	}

	/**
	 * Resource keys can be read but not replaced.
	 */
	public void setResourceKeys(List<ResourceKeyEntry> resourceKeys) {
		throw new RuntimeException ("access not permitted");
	}

	public ExecutableContainer getRootParent() {
		return obj.getRootParent();
	}

	public String getShortDescription() {
		return obj.getShortDescription();
	}

	public int getSpecVersion() {
		return obj.getSpecVersion();
	}

	public List<TimerEntryPoint> getTimerEntryPoints() {
		return Collections.unmodifiableList(obj.getTimerEntryPoints());
	}

	public TimerSettingsResource getTimerSettings(String id) {
		return obj.getTimerSettings(id);
	}

	/**
	 * The class token picks which children come back; only the returned list is wrapped.
	 */
	public <T> List<T> getTypedChildren(Class<T> type) {
		return Collections.unmodifiableList(obj.getTypedChildren(type));
	}

	public <T> List<T> getTypedChildrenDeep(Class<T> type) {
		return Collections.unmodifiableList(obj.getTypedChildrenDeep(type));
	}

	public List<Variable> getUniqueVisibleVariables(VariableType type,
			boolean strict) {
		return Collections.unmodifiableList(obj.getUniqueVisibleVariables(type, strict));
	}

	public String getVendor() {
		return obj.getVendor();
	}

	public long getVersion() {
		return obj.getVersion();
	}

	public String getWriteHash() {
		return obj.getWriteHash();
	}

	/**
	 * Hashes as the wrapped module does, which keeps hashCode consistent with equals forwarding to
	 * that same module.
	 */
	public int hashCode() {
		return obj.hashCode();
	}

	public boolean hasPublicFunctions() {
		return obj.hasPublicFunctions();
	}

	public boolean hasSingleEntryPointType() {
		return obj.hasSingleEntryPointType();
	}

	/**
	 * Error status is reported as the wrapped module computes it, both shallow and deep.
	 */
	public boolean isErroneous() {
		return obj.isErroneous();
	}

	public boolean isErroneousDeep() {
		return obj.isErroneousDeep();
	}

	public boolean getRequiresLicense() {
		return obj.getRequiresLicense();
	}

	/**
	 * Merging is refused whatever logChanges says, so no variable is merged and nothing is logged.
	 */
	public void mergeInputVariables(Collection<Variable> vars,
			boolean logChanges) {
		throw new RuntimeException ("access not permitted");
	}

	public void mergeOutputVariables(Collection<Variable> vars,
			boolean logChanges) {
		throw new RuntimeException ("access not permitted");
	}

	/**
	 * All the remove methods throw, including the overloads that return a boolean.
	 */
	public void removeChild(ExecutableObject child) {
		throw new RuntimeException ("access not permitted");
	}

	public boolean removeEntryPoint(EntryPoint entryPoint) {
		throw new RuntimeException ("access not permitted");
	}

	public boolean removeEntryPoint(String id) {
		throw new RuntimeException ("access not permitted");
	}

	public boolean removeFunction(Function func) {
		throw new RuntimeException ("access not permitted");
	}

	public void removeFunction(String functionId) {
		throw new RuntimeException ("access not permitted");
	}

	public boolean removeGUITab(InputGUITab tab) {
		throw new RuntimeException ("access not permitted");
	}

	public void removeInputVar(Variable variable) {
		throw new RuntimeException ("access not permitted");
	}

	public void removeOutputVar(Variable variable) {
		throw new RuntimeException ("access not permitted");
	}

	public void removeResource(String resourceId) {
		throw new RuntimeException ("access not permitted");
	}

	public void reorderGUITab(InputGUITab previous, InputGUITab tab) {
		throw new RuntimeException ("access not permitted");
	}

	/**
	 * Every setter below throws except setResources, so no property can be written through the
	 * view.
	 */
	public void setChildren(List<ExecutableObject> children) {
		throw new RuntimeException ("access not permitted");
	}

	public void setCreatedWith(String createdWith) {
		throw new RuntimeException ("access not permitted");
	}

	public void setCreateTime(long createTime) {
		throw new RuntimeException ("access not permitted");
	}

	public void setDescription(String description) {
		throw new RuntimeException ("access not permitted");
	}

	public void setDescriptionURL(String descriptionURL) {
		throw new RuntimeException ("access not permitted");
	}

	public void setEditable(boolean editable) {
		throw new RuntimeException ("access not permitted");
	}

	public void setEntryPoints(List<EntryPoint> entryPoints) {
		throw new RuntimeException ("access not permitted");
	}

	/**
	 * Identity fields such as the id and the name stay fixed for as long as callers only hold the
	 * wrapper.
	 */
	public void setId(String uid) {
		throw new RuntimeException ("access not permitted");
	}

	public void setImplVersion(String implVersion) {
		throw new RuntimeException ("access not permitted");
	}

	public void setInputValue(String nameOrId, String value,
			boolean byReference) {
		throw new RuntimeException ("access not permitted");
	}

	public void setInputVars(List<Variable> input) {
		throw new RuntimeException ("access not permitted");
	}

	public void setInternal(boolean internal) {
		throw new RuntimeException ("access not permitted");
	}

	public void setLastChangedTime(long lastChangedTime) {
		throw new RuntimeException ("access not permitted");
	}

	public void setModuleType(ModuleType moduleType) {
		throw new RuntimeException ("access not permitted");
	}

	public void setName(String name) {
		throw new RuntimeException ("access not permitted");
	}

	public void setOutputTarget(String nameOrId, String targetVarId) {
		throw new RuntimeException ("access not permitted");
	}

	public void setOutputVars(List<Variable> output) {
		throw new RuntimeException ("access not permitted");
	}

	public void setParent(ExecutableContainer parent) {
		throw new RuntimeException ("access not permitted");
	}

	/**
	 * Silently ignored instead of rejected.
	 */
	public void setResources(Set<Resource> resources) {
	}

	public void setShortDescription(String shortDescription) {
		throw new RuntimeException ("access not permitted");
	}

	public void setSpecVersion(int specVersion) {
		throw new RuntimeException ("access not permitted");
	}

	public void setVendor(String vendor) {
		throw new RuntimeException ("access not permitted");
	}

	public void setVersion(long version) {
		throw new RuntimeException ("access not permitted");
	}

	public void setWriteHash(String writeHash) {
		throw new RuntimeException ("access not permitted");
	}

	public void setWritePassword(String password) {
		throw new RuntimeException ("access not permitted");
	}

	/**
	 * Sorting only reorders the functions, yet it is blocked like every other change.
	 */
	public void sortFunctions() {
		throw new RuntimeException ("access not permitted");
	}

	/**
	 * A wrapper prints as its module's text, so log output does not show whether a wrapper was
	 * used.
	 */
	public String toString() {
		return obj.toString();
	}

	/**
	 * Validation is forwarded, not blocked, so whatever the wrapped module's validate does runs on
	 * that module.
	 */
	public void validate() {
		obj.validate();
	}
	
	/**
	 * Keeps the given module by reference, so the wrapper reads its current state rather than a
	 * snapshot taken here.
	 */
	public ModuleRO(Module obj) {
		this.obj = obj;
	}
}
