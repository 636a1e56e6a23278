/*
 * Models one element of a tree of executable elements: it owns ordered input and output variables
 * and a set of resources, and finds its place in the tree through a parent container. Copying
 * clones the object by Java serialization with the parent link detached. It then gives the copy a
 * fresh random id and records the old-to-new id in a map shared across a whole batch. Variable
 * scope is worked out by walking the tree: the parent's variables, then what earlier siblings
 * define or leave unbound, then recursively the parent's own scope. validate resolves each
 * variable reference against that scope, rewrites it to the found id and reports missing or
 * mistyped targets as errors with quick fixes.
 */
package de.galvimex.starface.module.core.model;

import de.galvimex.commons.util.ListUtil;
import de.galvimex.starface.module.core.model.errors.BasicError;
import de.galvimex.starface.module.core.model.errors.IncompatibleDataTypeError;
import de.galvimex.starface.module.core.model.errors.NewVariableFoundInTargetFunctionWarning;
import de.galvimex.starface.module.core.model.errors.VariableNotFoundError;
import de.galvimex.starface.module.core.model.errors.VariableNotFoundInTargetFunctionWarning;
import de.galvimex.starface.module.core.model.errors.fixes.ChangeVariableTypeQuickFix;
import de.galvimex.starface.module.core.model.errors.fixes.DereferenceQuickFix;
import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.core.model.resource.ListResource;
import de.galvimex.starface.module.core.model.resource.MapResource;
import de.galvimex.starface.module.core.model.resource.Resource;
import de.galvimex.starface.module.core.model.resource.TimerSettingsResource;
import de.galvimex.starface.module.core.model.statement.TypedVariableDefinition;
import de.galvimex.starface.module.core.model.statement.VariableDefinitionStatement;

import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Setter;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class ExecutableObject extends DeployableObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept in declaration order; addInputVar rejects an entry already contained, by equals.
	 */
	@Setter
	private List<Variable> inputVars = new ArrayList<>();
	@Setter
	private List<Variable> outputVars = new ArrayList<>();

	/**
	 * Unordered; lookups by id or name scan the whole set.
	 */
	@Setter
	private Set<Resource> resources = new HashSet<>();

	/**
	 * Back link to the containing element, null for a root; copy clears it during cloning so the
	 * clone does not serialize the enclosing tree.
	 */
	@Setter
	private ExecutableContainer parent;

	/**
	 * One map is shared by every element copied here, so it collects the old-to-new ids of the
	 * whole batch. Each element's variables receive that map after their own element was recorded.
	 * The result keeps the source order.
	 */
	public static List<ExecutableObject> copyElements(List<ExecutableObject> source) {
		Map<String, String> changeSet = new HashMap<>();
		return source.stream()
				.map(o -> o.copy(changeSet))
				.collect(Collectors.toCollection(LinkedList::new));
	}

	public ExecutableObject copy() {
		return copy(new HashMap<>());
	}

	// idChanges = map of old id to new id
	protected ExecutableObject copy(Map<String, String> idChanges) {
		ExecutableContainer oldParent = parent;
		parent = null;
		ExecutableObject ret = SerializationUtils.clone(this);
		parent = oldParent;
		ret.afterCopy(idChanges);
		return ret;
	}

	/**
	 * Every copy gets a new random UUID, and the old-to-new pair goes into the map before the
	 * variables are handed it. Output variables are also switched to by-reference here.
	 */
	protected void afterCopy(Map<String, String> predecessorChanges) {
		String oldId = getId();
		setId(UUID.randomUUID().toString());
		predecessorChanges.put(oldId, getId());

		for (Variable inputVar : inputVars) {
			inputVar.idChangesAfterCopy(predecessorChanges);
		}
		for (Variable outputVar : outputVars) {
			outputVar.setValueByReference(true);
			outputVar.idChangesAfterCopy(predecessorChanges);
		}
	}

	/**
	 * Get the ExecutableObject that stands behind this element in the parent ExecutableContainer
	 */
	public ExecutableObject getFollower() {
		if (parent == null) {
			return null;
		}
		return parent.getFollower(this);
	}

	/**
	 * Returns false only for null; a resource the set already contains is not added again, but the
	 * call still returns true.
	 */
	public boolean addResource(Resource r) {
		if (r == null) {
			return false;
		}

		resources.add(r);
		return true;
	}

	@XmlElementWrapper
	@XmlElementRef
	public Set<Resource> getResources() {
		return resources;
	}

	public Module getParentModule() {
		if (parent != null) {
			return parent.getParentModule();
		} else if (this instanceof Module) {
			return (Module) this;
		} else {
			return null;
		}
	}

	/**
	 * Yields an empty list rather than null when no resource set is present.
	 */
	public List<FileResource> getFileResources() {
		ArrayList<FileResource> ret = new ArrayList<>();
		if (resources == null) {
			return ret;
		}

		for (Resource res : resources) {
			if (res instanceof FileResource fileResources) {
				ret.add(fileResources);
			}
		}

		return ret;
	}

	public FileResource getFileResource(String idOrName) {
		Resource res = getResource(idOrName);
		if (res instanceof FileResource fileResource) {
			return fileResource;
		}
		return null;
	}

	public TimerSettingsResource getTimerSettings(String id) {
		Resource res = getResource(id);
		if (res instanceof TimerSettingsResource timerSettingsResource) {
			return timerSettingsResource;
		}
		return null;
	}

	public ListResource getListResource(String id) {
		Resource res = getResource(id);
		if (res instanceof ListResource listResource) {
			return listResource;
		}
		return null;
	}

	public MapResource getMapResource(String id) {
		Resource res = getResource(id);
		if (res instanceof MapResource mapResource) {
			return mapResource;
		}
		return null;
	}

	/**
	 * Matches subclasses of the requested class too, since the check is isAssignableFrom; any
	 * other type found under the id or name gives null.
	 */
	public <T extends Resource> T getResource(Class<T> resourceClass, String id) {
		Resource res = getResource(id);
		if (res != null && resourceClass.isAssignableFrom(res.getClass())) {
			return (T) res;
		}
		return null;
	}

	public Resource getResourceById(String resourceId) {
		if (StringUtils.isBlank(resourceId)) {
			return null;
		}
		for (Resource resource : getResources()) {
			if (StringUtils.equals(resource.getId(), resourceId)) {
				return resource;
			}
		}
		return null;
	}

	public Resource getResourceByName(String name) {
		if (StringUtils.isBlank(name)) {
			return null;
		}
		for (Resource resource : getResources()) {
			if (StringUtils.equals(name, resource.getName())) {
				return resource;
			}
		}
		return null;
	}

	/**
	 * An id match wins over a name match: if one resource's name equals another's id, the one with
	 * that id is returned.
	 */
	public Resource getResource(String resourceIdOrName) {
		if (StringUtils.isBlank(resourceIdOrName)) {
			return null;
		}

		Resource res = getResourceById(resourceIdOrName);

		if (res == null) {
			res = getResourceByName(resourceIdOrName);
		}

		return res;
	}

	/**
	 * Removes every resource with this id, not just the first; a null id leaves the set unchanged.
	 */
	public void removeResource(String resourceId) {
		if (resourceId != null) {
			Iterator<Resource> iter = getResources().iterator();
			while (iter.hasNext()) {
				Resource r = iter.next();
				if (r.getId().equals(resourceId)) {
					iter.remove();
				}
			}
		}
	}

	public void mergeInputVariables(Collection<Variable> vars, boolean logChanges) {
		mergeVars(getInputVars(), vars, logChanges);
	}

	public void mergeOutputVariables(Collection<Variable> vars, boolean logChanges) {
		mergeVars(getOutputVars(), vars, logChanges);
	}

	/**
	 * Synchronises toChange with toBe by variable id in two passes. Pass one copies type, name and
	 * description onto matches and drops unmatched entries, while values and reference settings
	 * are kept. Pass two appends copies of toBe entries that are still missing. Example: ids {a,b}
	 * merged with {b,c} gives b updated, a removed, c appended, and with logChanges one warning
	 * each for a and c.
	 */
	private void mergeVars(Collection<Variable> toChange, Collection<Variable> toBe, boolean logChanges) {
		Iterator<Variable> iter = toChange.iterator();
		l1: while (iter.hasNext()) {
			Variable ivar = iter.next();

			for (Variable mvar : toBe) {
				if (StringUtils.equals(mvar.getId(), ivar.getId())) {
					ivar.setType(mvar.getType());
					ivar.setName(mvar.getName());
					ivar.setDescription(mvar.getDescription());
					continue l1;
				}
			}

			iter.remove();
			if (logChanges) {
				addWarning(new VariableNotFoundInTargetFunctionWarning("Variable '" + ivar.getName() + "' removed"));
			}
		}

		l2: for (Variable mvar : toBe) {
			for (Variable ivar : toChange) {
				if (StringUtils.equals(mvar.getId(), ivar.getId())) {
					ivar.setType(mvar.getType());
					ivar.setName(mvar.getName());
					ivar.setDescription(mvar.getDescription());
					continue l2;
				}
			}

			toChange.add(new Variable(mvar));
			if (logChanges) {
				addWarning(new NewVariableFoundInTargetFunctionWarning("Variable '" + mvar.getName() + "' added"));
			}
		}
	}

	/**
	 * The domain id is the enclosing module's id, or null when neither an ancestor nor this
	 * element is a Module.
	 */
	public ObjectReference createReference() {
		ObjectReference ret = new ObjectReference();

		Module par = getParentModule();
		ret.setTargetDomainId(par != null ? par.getId() : null);
		ret.setTargetId(getId());
		ret.setTargetName(getName());
		ret.setTargetVersion(getVersion());

		return ret;
	}

	/**
	 * indexOf relies on equals; a first child (index 0) or an element not found (-1) both give
	 * null.
	 */
	public ExecutableObject getPreviousElement() {
		if (parent == null) {
			return null;
		} else {
			int index = parent.getChildren().indexOf(this);
			if (index <= 0) {
				return null;
			} else {
				return parent.getChildren().get(index - 1);
			}
		}
	}

	/**
	 * Get the "depth" of the element. This includes all defining blocks like loops or if-statements.
	 */
	public int getDepth() {
		// A root has depth 0, its children 1, their children 2, and so on.
		if (parent == null) {
			return 0;
		}

		return parent.getDepth() + 1;
	}

	public Variable findVisibleVariable(String nameOrId) {
		List<Variable> vars = getAllVisibleVariables();
		return getVar(vars, nameOrId);
	}

	public List<Variable> getAllVisibleVariables() {
		return getAllVisibleVariables(null, false);
	}

	/**
	 * The LinkedHashSet drops duplicates by equals but keeps the order of insertion. The order is
	 * parent inputs, parent outputs, earlier siblings in order, then the parent's own scope. So
	 * nearer scopes come first, which getVar and getUniqueVisibleVariables rely on to prefer them.
	 */
	public List<Variable> getAllVisibleVariables(VariableType type, boolean strict) {
		LinkedHashSet<Variable> vars = new LinkedHashSet<>();

		if (parent != null) {
			// add all visible input and output vars of the
			// parent
			addVarsToList(vars, parent.getInputVars(), type, strict);
			addVarsToList(vars, parent.getOutputVars(), type, strict);

			// get all previous elements and add all visible output vars
			// if there is a variable definition along
			// take this into total
			List<ExecutableObject> childrenToSearch = getPreviousElements();
			for (ExecutableObject eo : childrenToSearch) {
				// Disabled siblings contribute no variables to the scope.
				if (eo.getDisabled()) {
					continue;
				} else if (eo instanceof VariableDefinitionStatement variableDefinitionStatement) {
					// add the variable
					addVarToList(vars, variableDefinitionStatement.getVariable(), type, strict);
				} else if (eo instanceof TypedVariableDefinition typedVariableDefinition) {
					// add the variable
					addVarToList(vars, typedVariableDefinition.createVariable(), type, strict);
				} else {
					// An output left without a target is exposed as a new variable whose id and
					// name are the output's name with a leading underscore. For example, an
					// unbound output "Result" becomes "_Result". addVarToList still applies its
					// visibility and name checks to this new variable.
					for (Variable outputVar : eo.getOutputVars()) {
						if ((type == null || VariableType.isAssignmentAllowed(outputVar.getType(), type, strict)) && outputVar.isValueBlank()) {
							// abandoned Output variable

							Variable v = new Variable(outputVar);
							v.setId("_" + outputVar.getName());
							v.setName("_" + outputVar.getName());
							addVarToList(vars, v, type, strict);
						}
					}
				}
			}

			// climb up the element tree
			vars.addAll(parent.getAllVisibleVariables(type, strict));
		}

		return new ArrayList<>(vars);
	}

	/**
	 * Returns a fresh list, so callers such as getPreviousElementsDeep can modify it without
	 * touching the parent's children.
	 */
	public List<ExecutableObject> getPreviousElements() {
		if (parent != null) {
			int index = parent.getChildren().indexOf(this);
			// return a shallow copy of the children list up until index
			return new ArrayList<>(ListUtil.subList(parent.getChildren(), 0, index));
		} else {
			return new ArrayList<>(0);
		}
	}

	/**
	 * Get all previous elements for all parent elements
	 */
	public List<ExecutableObject> getPreviousElementsDeep() {
		// The result is ordered from the root down. For C in P in R, with X before P and Y before
		// C, it gives [R, X, P, Y].
		List<ExecutableObject> ret = getPreviousElements();
		if (parent != null) {
			ret.add(0, parent);
			ret.addAll(0, parent.getPreviousElementsDeep());
		}
		return ret;
	}

	/**
	 * Keeps only the first variable of each name, which is the one from the nearest scope, and
	 * drops later ones that share it.
	 */
	public List<Variable> getUniqueVisibleVariables(VariableType type, boolean strict) {
		List<Variable> ret = getAllVisibleVariables(type, strict);

		HashSet<String> names = new HashSet<>(ret.size());
		Iterator<Variable> iter = ret.iterator();

		while (iter.hasNext()) {
			if (!names.add(iter.next().getName()))
				iter.remove();
		}

		return ret;
	}

	protected void addVarsToList(Collection<Variable> target, Collection<Variable> source, VariableType type, boolean strict) {
		for (Variable variable : source) {
			addVarToList(target, variable, type, strict);
		}
	}

	/**
	 * A candidate must be visible and have a non-blank name. When a type is given, the candidate's
	 * type must also be assignable to it under the strict flag.
	 */
	protected void addVarToList(Collection<Variable> target, Variable candidate, VariableType type, boolean strict) {
		if (candidate.getVisible() && StringUtils.isNotBlank(candidate.getName())
				&& (type == null || VariableType.isAssignmentAllowed(candidate.getType(), type, strict))) {
			target.add(candidate);
		}
	}

	@Override
	public void beforeSave() {
	}

	@Override
	public void afterLoad() {
	}

	/**
	 * All ids are compared before any name, so an id match is returned even when another
	 * variable's name matching the same text comes earlier.
	 */
	public static Variable getVar(Collection<Variable> vars, String nameOrId) {
		if (StringUtils.isBlank(nameOrId)) {
			return null;
		}

		for (Variable variable : vars) {
			if (StringUtils.equals(variable.getId(), nameOrId)) {
				return variable;
			}
		}
		for (Variable variable : vars) {
			if (StringUtils.equals(variable.getName(), nameOrId)) {
				return variable;
			}
		}
		return null;
	}

	public void setInputValue(String nameOrId, String value, boolean byReference) {
		Variable inputVar = getInputVar(nameOrId);
		if (inputVar == null) {
			return;
		}
		inputVar.setValueByReference(byReference);
		inputVar.setValue(value);
	}

	/**
	 * Output variables hold their target's id in value with the by-reference flag cleared; unknown
	 * names or ids are ignored.
	 */
	public void setOutputTarget(String nameOrId, String targetVarId) {
		Variable outputVar = getOutputVar(nameOrId);
		if (outputVar == null) {
			return;
		}
		outputVar.setValueByReference(false);
		outputVar.setValue(targetVarId);
	}

	/**
	 * Picks the lowest free "OutputN" from 1 upward, so a gap is reused: with only Output2 present
	 * the new name is Output1. It is created as a STRING variable.
	 */
	public Variable declareNewOutputVar() {
		int i = 0;
		do {
			i++;
		} while (getOutputVar("Output" + i) != null);
		Variable variable = new Variable("Output" + i, VariableType.STRING, true, false);
		addOutputVar(variable);
		return variable;
	}

	public Variable declareNewInputVar(String name, String descriptionKey, VariableType type, boolean valueByReferenceAllowed, boolean valueByValueAllowed, boolean visible) {
		Variable variable = new Variable(name, descriptionKey, type, valueByReferenceAllowed, valueByValueAllowed, visible);
		addInputVar(variable);
		return variable;
	}

	public Variable declareNewInputVar(String name, VariableType type, boolean valueByReferenceAllowed, boolean valueByValueAllowed, boolean visible) {
		Variable variable = new Variable(name, type, valueByReferenceAllowed, valueByValueAllowed, visible);
		addInputVar(variable);
		return variable;
	}

	/**
	 * Uses the same lowest-free-number naming as declareNewOutputVar, with the prefix "Input".
	 */
	public Variable declareNewInputVar() {
		int i = 0;
		do {
			i++;
		} while (getInputVar("Input" + i) != null);
		Variable variable = new Variable("Input" + i);
		addInputVar(variable);
		return variable;
	}

	public void removeInputVar(Variable variable) {
		inputVars.remove(variable);
	}

	public void removeOutputVar(Variable variable) {
		outputVars.remove(variable);
	}

	/**
	 * Creates an output with by-reference allowed and by-value not allowed, matching the argument
	 * order of the input constructor used above.
	 */
	public void declareNewOutputVar(String name, String descriptionKey, VariableType type, boolean visible) {
		addOutputVar(new Variable(name, descriptionKey, type, true, false, visible));
	}

	public Variable getInputVar(String nameOrId) {
		if (StringUtils.isBlank(nameOrId)) {
			return null;
		}

		return getVar(inputVars, nameOrId);
	}

	/**
	 * Compares types exactly, with no assignment compatibility as used elsewhere.
	 */
	public List<Variable> getInputVarByType(VariableType type) {
		return inputVars
				.stream()
				.filter(variable -> variable.getType() == type)
				.collect(Collectors.toList());
	}

	public String getInputVarValue(String nameOrId) {
		Variable inputVar = getInputVar(nameOrId);
		if (inputVar == null) {
			return null;
		}
		return inputVar.getValue();
	}

	public String getOutputVarValue(String nameOrId) {
		Variable outputVar = getOutputVar(nameOrId);
		if (outputVar == null) {
			return null;
		}
		return outputVar.getValue();
	}

	public Variable getOutputVar(String nameOrId) {
		return getVar(outputVars, nameOrId);
	}

	@XmlElementWrapper
	@XmlElementRef
	public List<Variable> getInputVars() {
		return inputVars;
	}

	@XmlElementWrapper
	@XmlElementRef
	public List<Variable> getOutputVars() {
		return outputVars;
	}

	@XmlTransient
	public ExecutableContainer getParent() {
		return parent;
	}

	/**
	 * True if any ancestor, not just the direct parent, has the id; a blank id or no parent gives
	 * false.
	 */
	public boolean hasParent(String id) {
		return StringUtils.isNotBlank(id)
				&& parent != null
				&& (parent.getId().equals(id) || parent.hasParent(id));
	}

	/*
	 * true if the supplied id is the id of a parent or of an element preceding this element or one of its parents
	 */
	public boolean hasPreviousDeep(String id) {
		if (StringUtils.isBlank(id)) {
			return false;
		}

		if (parent != null) {
			if (parent.getId().equals(id)) {
				return true;
			}

			// Siblings are compared by id and scanning stops at this element, so only siblings
			// before it count. The recursive call then covers the parent's earlier siblings and
			// ancestors.
			for (ExecutableObject o : parent.getChildren()) {
				if (o.getId().equals(this.getId())) {
					break;
				} else if (o.getId().equals(id)) {
					return true;
				}
			}

			return parent.hasPreviousDeep(id);
		}

		return false;
	}

	/**
	 * Returns the topmost parent container of this ExecutableObject, or null if it has no parent.
	 */
	public ExecutableContainer getRootParent() {
		ExecutableContainer ret = getParent();
		if (ret == null) {
			return null;
		}

		while (ret.getParent() != null) {
			ret = ret.getParent();
		}

		return ret;
	}

	/**
	 * Duplicates are detected with List.contains, that is by equals, and raise an
	 * IllegalArgumentException instead of being ignored.
	 */
	public void addInputVar(Variable variable) {
		if (inputVars.contains(variable)) {
			throw new IllegalArgumentException("An input variable wiht the id " + variable.getId() + " is already present.");
		}
		inputVars.add(variable);
	}

	public void addOutputVar(Variable variable) {
		if (outputVars.contains(variable)) {
			throw new IllegalArgumentException("An output variable wiht the id " + variable.getId() + " is already present.");
		}
		outputVars.add(variable);
	}

	@Override
	public void validate() {
		super.validate();

		if (getDisabled()) {
			return;
		}

		for (Variable inputVar : getInputVars()) {
			if (!inputVar.getValueByReference() || inputVar.isValueBlank()) {
				continue;
			}

			Variable v = findVisibleVariable(inputVar.getValue());
			if (v == null) {
				BasicError error = new VariableNotFoundError("Variable referenced in variable '" + inputVar.getName() + "' not found");
				error.addQuickFix(new DereferenceQuickFix(inputVar));
				addError(error);
			} else {
				inputVar.setValue(v.getId());

				if (!VariableType.isAssignmentAllowed(v.getType(), inputVar.getType(), false)
						&& (!inputVar.getType().isResourceType() || !v.getType().isResourceType())) {
					BasicError error = new IncompatibleDataTypeError(
							"Input variable '" + inputVar.getName() + "' references a wrong typed variable '" + v.getName() + "'");
					addError(error);

					error.addQuickFix(new ChangeVariableTypeQuickFix(v, inputVar.getType()));
				}
			}
		}

		for (Variable outputVar : getOutputVars()) {
			if (outputVar.isValueBlank()) {
				continue;
			}

			Variable v = findVisibleVariable(outputVar.getValue());
			if (v == null) {
				BasicError error = new VariableNotFoundError("Variable referenced in variable '" + outputVar.getName() + "' not found");
				error.addQuickFix(new DereferenceQuickFix(outputVar));
				addError(error);
			} else {
				outputVar.setValue(v.getId());
				if (!VariableType.isAssignmentAllowed(outputVar.getType(), v.getType(), false)
						&& (!outputVar.getType().isResourceType() || !v.getType().isResourceType())) {
					BasicError error = new IncompatibleDataTypeError(
							"Output variable '" + outputVar.getName() + "' references a wrong typed variable '" + v.getName() + "'");
					addError(error);

					error.addQuickFix(new ChangeVariableTypeQuickFix(v, outputVar.getType()));
				}
			}
		}
	}

	/**
	 * For an element C under B under A, this yields "/A/B/C".
	 */
	public String getHumanReadablePath() {
		return getPath()
				.stream()
				.map(eo -> "/" + eo.getName())
				.collect(Collectors.joining());
	}

	/**
	 * Returns the chain of elements from the root down to this element.
	 */
	public List<ExecutableObject> getPath() {
		// Each level appends itself to the list its parent built, so the root comes first and this
		// element last.
		if (parent == null) {
			LinkedList<ExecutableObject> ret = new LinkedList<>();
			ret.add(this);
			return ret;
		}
		List<ExecutableObject> list = parent.getPath();
		list.add(this);
		return list;
	}

	/*
	 * Returns the element itself if the element is of the supplied class, otherwise the nearest parent of that class
	 */
	public <O extends ExecutableObject> O findTypedParent(Class<O> clazz) {
		if (clazz.isInstance(this)) {
			return clazz.cast(this);
		} else if (parent != null) {
			return parent.findTypedParent(clazz);
		} else {
			return null;
		}
	}

	/**
	 * A parent is required; the assert only runs with assertions enabled, and otherwise a missing
	 * parent shows up as a NullPointerException.
	 */
	public void addElementAfterThis(ExecutableObject obj) {
		assert parent != null;
		parent.insertChildAfter(obj, this);
	}
}
