/*
 * Presents a ModuleInstance as read-only by wrapping another instance and forwarding calls to it.
 * The constructor stores the wrapped instance, and each overridden query passes its call straight
 * to it, with most list and set results wrapped in unmodifiable views. Each overridden method that
 * would change state, copy the object or run a load or save hook throws a RuntimeException with
 * the message "access not permitted" instead. equals, hashCode and compareTo also forward, so the
 * view compares and hashes like the instance it wraps. None of the overridden methods read the
 * state this object inherits from the superclass.
 */
package de.galvimex.starface.module.core.model;

import de.galvimex.starface.module.core.model.errors.BasicError;
import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.core.model.resource.ListResource;
import de.galvimex.starface.module.core.model.resource.MapResource;
import de.galvimex.starface.module.core.model.resource.Resource;
import de.galvimex.starface.module.core.model.resource.TimerSettingsResource;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Level;

public class ModuleInstanceRO extends ModuleInstance {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The instance every overridden query forwards to. It is set once in the constructor and never
	 * replaced, so reads always reflect its current state rather than a snapshot taken at
	 * construction.
	 */
	private final ModuleInstance obj;

	/**
	 * No null check is made here. With a null argument, each forwarding method except equals
	 * throws NullPointerException when it is called.
	 */
	public ModuleInstanceRO(ModuleInstance obj) {
		this.obj = obj;
	}

	/**
	 * Every blocked method below follows this pattern. It throws before touching the wrapped
	 * instance, so a refused call leaves that instance unchanged. The exception is unchecked, so
	 * callers that may receive this view must be ready to catch it.
	 */
	@Override
	public void addError(BasicError entry) {
		throw new RuntimeException("access not permitted");
	}

	@Override
	public void addError(String msg) {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public void addInputVar(Variable variable) {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public void addOutputVar(Variable variable) {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public boolean addResource(Resource r) {
		throw new RuntimeException("access not permitted");
	}

	@Override
	public void addWarning(BasicError entry) {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public void addWarning(String msg) {
		throw new RuntimeException("access not permitted");

	}

	/**
	 * Load and save hooks are refused like setters. Any code path that invokes them on this view
	 * fails, while the same call on the wrapped instance would run.
	 */
	@Override
	public void afterLoad() {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public void beforeSave() {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public void clearErrors() {
		throw new RuntimeException("access not permitted");

	}

	/**
	 * Cloning is refused, so no writable copy can be obtained through the view itself.
	 */
	@Override
	public ModuleInstance clone() {
		throw new RuntimeException("access not permitted");
	}

	/**
	 * Ordering uses the wrapped instance as the receiver, so when this view is the receiver it
	 * sorts exactly as its wrapped instance would.
	 */
	@Override
	public int compareTo(DeployableObject o) {
		return this.obj.compareTo(o);
	}

	@Override
	public ObjectReference createReference() {
		return this.obj.createReference();
	}

	@Override
	public Variable declareNewInputVar() {
		throw new RuntimeException("access not permitted");
	}

	@Override
	public Variable declareNewInputVar(String name, String descriptionKey,
			VariableType type, boolean valueByReferenceAllowed,
			boolean valueByValueAllowed, boolean visible) {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public Variable declareNewInputVar(String name, VariableType type,
			boolean valueByReferenceAllowed, boolean valueByValueAllowed,
			boolean visible) {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public Variable declareNewOutputVar() {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public void declareNewOutputVar(String name, String descriptionKey,
			VariableType type, boolean visible) {
		throw new RuntimeException("access not permitted");

	}

	/**
	 * The parameter shadows the field, so this.obj is the wrapped instance and obj is the
	 * argument. A null argument gives false, and a null wrapped instance also gives false instead
	 * of throwing. Otherwise the argument is compared to the wrapped instance, not to this view:
	 * view.equals(w) returns w.equals(w) when w is the wrapped instance.
	 */
	@Override
	public boolean equals(Object obj) {
		if(this.obj == null && obj != null)
			return false;
		if(obj == null)
			return false;
		return this.obj.equals(obj);
	}

	@Override
	public <O extends ExecutableObject> O findTypedParent(Class<O> clazz) {
		return this.obj.findTypedParent(clazz);
	}

	@Override
	public Variable findVisibleVariable(String nameOrId) {
		return this.obj.findVisibleVariable(nameOrId);
	}

	/**
	 * The unmodifiable list reads through to the wrapped list, so later changes to that list show
	 * up here. Calls such as add or remove on the returned list throw
	 * UnsupportedOperationException, not the RuntimeException used by the refused setters.
	 */
	@Override
	public List<Variable> getAllVisibleVariables() {
		return Collections.unmodifiableList(this.obj.getAllVisibleVariables());
	}

	@Override
	public List<Variable> getAllVisibleVariables(VariableType type,
			boolean strict) {
		return Collections.unmodifiableList(this.obj.getAllVisibleVariables(type, strict));
	}

	@Override
	public long getCreateTime() {
		return this.obj.getCreateTime();
	}

	@Override
	public int getDepth() {
		return this.obj.getDepth();
	}

	@Override
	public String getDescription() {
		return this.obj.getDescription();
	}
	
	@Override
	public String getDescriptionURL() {
		return this.obj.getDescriptionURL();
	}
	
	@Override
	public boolean getDisabled() {
		return this.obj.getDisabled();
	}
	
	@Override
	public boolean getEditable() {
		return this.obj.getEditable();
	}

	@Override
	public List<BasicError> getErrors() {
		return Collections.unmodifiableList(this.obj.getErrors());
	}

	@Override
	public String getEscapedDescription() {
		return this.obj.getEscapedDescription();
	}

	@Override
	public String getEscapedGUIString() {
		return this.obj.getEscapedGUIString();
	}

	@Override
	public FileResource getFileResource(String idOrName) {
		return this.obj.getFileResource(idOrName);
	}

	@Override
	public List<FileResource> getFileResources() {
		return Collections.unmodifiableList(this.obj.getFileResources());
	}

	@Override
	public ExecutableObject getFollower() {
		return this.obj.getFollower();
	}

	@Override
	public String getGUIString() {
		return this.obj.getGUIString();
	}
	
	@Override
	public String getHumanReadablePath() {
		return this.obj.getHumanReadablePath();
	}

	@Override
	public String getId() {
		return this.obj.getId();
	}

	@Override
	public String getImplVersion() {
		return this.obj.getImplVersion();
	}

	@Override
	public Variable getInputVar(String nameOrId) {
		return this.obj.getInputVar(nameOrId);
	}

	@Override
	public List<Variable> getInputVarByType(VariableType type) {
		return Collections.unmodifiableList(this.obj.getInputVarByType(type));
	}

	@Override
	public List<Variable> getInputVars() {
		return Collections.unmodifiableList(this.obj.getInputVars());
	}

	@Override
	public String getInputVarValue(String nameOrId) {
		return this.obj.getInputVarValue(nameOrId);
	}

	@Override
	public ListResource getListResource(String id) {
		return this.obj.getListResource(id);
	}

	@Override
	public MapResource getMapResource(String id) {
		return this.obj.getMapResource(id);
	}

	@Override
	public String getModuleId() {
		return this.obj.getModuleId();
	}

	@Override
	public ObjectReference getModuleReference() {
		return this.obj.getModuleReference();
	}

	@Override
	public String getName() {
		return this.obj.getName();
	}

	@Override
	public Variable getOutputVar(String nameOrId) {
		return this.obj.getOutputVar(nameOrId);
	}

	@Override
	public List<Variable> getOutputVars() {
		return Collections.unmodifiableList(this.obj.getOutputVars());
	}

	@Override
	public String getOutputVarValue(String nameOrId) {
		return this.obj.getOutputVarValue(nameOrId);
	}

	@Override
	public ExecutableContainer getParent() {
		return this.obj.getParent();
	}

	@Override
	public Module getParentModule() {
		return this.obj.getParentModule();
	}

	@Override
	public List<ExecutableObject> getPath() {
		return Collections.unmodifiableList(this.obj.getPath());
	}

	@Override
	public <T extends Resource> T getResource(Class<T> resourceClass, String id) {
		return this.obj.getResource(resourceClass, id);
	}

	@Override
	public Resource getResource(String resourceIdOrName) {
		return this.obj.getResource(resourceIdOrName);
	}

	/**
	 * Same read-through rule for the set of resources. Removing one must go through the wrapped
	 * instance, because removeResource on this view throws.
	 */
	@Override
	public Set<Resource> getResources() {
		return Collections.unmodifiableSet(this.obj.getResources());
	}

	@Override
	public ExecutableContainer getRootParent() {
		return this.obj.getRootParent();
	}

	@Override
	public int getSpecVersion() {
		return this.obj.getSpecVersion();
	}

	@Override
	public TimerSettingsResource getTimerSettings(String id) {
		return this.obj.getTimerSettings(id);
	}

	@Override
	public List<Variable> getUniqueVisibleVariables(VariableType type,
			boolean strict) {
		return this.obj.getUniqueVisibleVariables(type, strict);
	}

	@Override
	public String getVendor() {
		return this.obj.getVendor();
	}

	@Override
	public long getVersion() {
		return this.obj.getVersion();
	}

	/**
	 * Forwarding keeps hashCode in step with equals for the case that equals forwards. With a null
	 * wrapped instance this throws NullPointerException, while equals returns false.
	 */
	@Override
	public int hashCode() {
		return this.obj.hashCode();
	}

	@Override
	public boolean isErroneous() {
		return this.obj.isErroneous();
	}

	@Override
	public Level getLogLevel() {
		return this.obj.getLogLevel();
	}

	@Override
	public int getLogLinesToShow() {
		return this.obj.getLogLinesToShow();
	}

	@Override
	public void setLogLinesToShow(int logLinesToShow) {
		throw new RuntimeException("access not permitted");
	}

	@Override
	public void setLogLevel(Level logLevel) {
		throw new RuntimeException("access not permitted");
	}

	/**
	 * Merging is refused whatever logChanges is, so even a merge that would change nothing throws.
	 */
	@Override
	public void mergeInputVariables(Collection<Variable> vars,
			boolean logChanges) {
		throw new RuntimeException("access not permitted");
	}

	@Override
	public void mergeOutputVariables(Collection<Variable> vars,
			boolean logChanges) {
		throw new RuntimeException("access not permitted");
	}

	@Override
	public void removeInputVar(Variable variable) {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public void removeOutputVar(Variable variable) {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public void removeResource(String resourceId) {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public void setCreateTime(long createTime) {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public void setDescription(String description) {
		throw new RuntimeException("access not permitted");

	}
	
	@Override
	public void setDescriptionURL(String descriptionURL) {
		throw new RuntimeException("access not permitted");
	}
	
	@Override
	public void setDisabled(boolean disabled) {
		throw new RuntimeException("access not permitted");
	}
	
	@Override
	public void setEditable(boolean editable) {
		throw new RuntimeException("access not permitted");
	}

	/**
	 * Identity fields such as the id are refused too. getId still forwards, so the view reports
	 * the wrapped instance's id.
	 */
	@Override
	public void setId(String uid) {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public void setImplVersion(String implVersion) {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public void setInputValue(String nameOrId, String value, boolean byReference) {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public void setInputVars(List<Variable> input) {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public void setModuleReference(ObjectReference modulReference) {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public void setName(String name) {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public void setOutputTarget(String nameOrId, String targetVarId) {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public void setOutputVars(List<Variable> output) {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public void setParent(ExecutableContainer parent) {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public void setResources(Set<Resource> resources) {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public void setSpecVersion(int specVersion) {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public void setVendor(String vendor) {
		throw new RuntimeException("access not permitted");

	}

	@Override
	public void setVersion(long version) {
		throw new RuntimeException("access not permitted");
	}

	/**
	 * Validation is forwarded rather than refused, so whatever it does runs against the wrapped
	 * instance, even though clearErrors and addError are refused on this view.
	 */
	@Override
	public void validate() {
		this.obj.validate();
	}
	

}
