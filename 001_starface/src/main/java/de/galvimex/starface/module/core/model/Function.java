/*
 * Models a subroutine container with a visibility, an implementation file name, required Asterisk
 * modules, a set of caller references and deprecation info. Its variable scope is built from its
 * parent only, not from earlier siblings. createFunctionCall builds a call statement that targets
 * this function and mirrors its input and output variables.
 */
package de.galvimex.starface.module.core.model;

import de.galvimex.starface.module.core.model.statement.FunctionCallStatement;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.SerializationUtils;

/**
 * A Function is a subroutine in a {@link Module}.
 */
@XmlRootElement
public class Function extends ExecutableContainer {
	private static final long serialVersionUID = 1L;
	public static final String DEFAULT_FILENAME = "function.xml";

	@Setter
	private Visibility visibility = Visibility.Private;

	/**
	 * File containing the implementation of this function
	 */
	@Getter
	@Setter
	private String implementationFile;

	@Getter
	@Setter
	private List<String> requiredAsteriskModules;

	@Getter
	private final Set<ObjectReference> caller = new HashSet<>();

	@Setter
	private DeprecationInfo deprecationInfo;

	/**
	 * Requires a parent. Unlike the base version, earlier siblings are ignored, and an ArrayList
	 * is used, so the same variable can appear twice.
	 */
	@Override
	public List<Variable> getAllVisibleVariables(VariableType type, boolean strict) {
		ArrayList<Variable> ret = new ArrayList<>();

		addVarsToList(ret, getParent().getInputVars(), type, strict);
		addVarsToList(ret, getParent().getOutputVars(), type, strict);

		ret.addAll(getParent().getAllVisibleVariables(type, strict));

		return ret;
	}

	@XmlAttribute
	public Visibility getVisibility() {
		return visibility;
	}

	/**
	 * Variables are cloned by serialization and hidden. When only one reference mode is allowed,
	 * the input is forced to it; if neither is allowed, by-reference wins because that check runs
	 * last.
	 */
	public FunctionCallStatement createFunctionCall() {
		FunctionCallStatement call = new FunctionCallStatement();

		call.setTarget(createReference());

		call.setName("Call --> " + getName());
		call.setDescription(getDescription());
		call.setDescriptionURL(getDescriptionURL());

		for (Variable variable : getInputVars()) {
			Variable v = SerializationUtils.clone(variable);
			v.setVisible(false);

			if (!variable.getValueByReferenceAllowed()) {
				v.setValueByReference(false);
			}
			if (!variable.getValueByValueAllowed()) {
				v.setValueByReference(true);

			}

			call.addInputVar(v);
		}
		for (Variable variable : getOutputVars()) {
			Variable v = SerializationUtils.clone(variable);
			v.setVisible(false);

			call.addOutputVar(v);
		}

		return call;
	}

	@Override
	public String getGUIString() {
		return getName();
	}

	@XmlTransient
	public DeprecationInfo getDeprecationInfo() {
		return deprecationInfo;
	}
}
