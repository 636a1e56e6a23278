/*
 * Reads one PhoneAssignment field, selected by the enum, into an Object output. execute rejects
 * null inputs with NullPointerException and then has PropertyUtils invoke the getter named by the
 * constant.
 */
package de.galvimex.starface.module.core.runtime.functions.starfaceRest;

import de.starface.rest.users.model.PhoneAssignment;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.Validate;

/**
 * Gets values from a PhoneAssignment object.
 *
 */
@Function(description = "Reads the fields of a phone assignment object.")
public class PhoneAssignmentReadLens implements IBaseExecutable {

	@InputVar(label = "Assignment", description = "User to phone mapping.", valueByValueAllowed = false)
	public PhoneAssignment phoneAssignment;

	@InputVar(label = "Property name")
	public PropertyNames phoneAssignmentPropertyName;

	/**
	 * Holds the getter's return value, boxed for primitives.
	 */
	@OutputVar(label = "Property value")
	public Object phoneAssignmentPropertyValue;

	/**
	 * Each constant is used verbatim as a bean property name, so renaming or adding one needs a
	 * getter for that exact property on PhoneAssignment; otherwise getProperty throws
	 * NoSuchMethodException.
	 */
	public enum PropertyNames {
		userId, phoneId, active, phoneName, isIFMC
	}

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		Validate.notNull(phoneAssignment, "PhoneAssignment object is null");
		Validate.notNull(phoneAssignmentPropertyName, "PhoneAssignment property name is null");

		if (phoneAssignmentPropertyName == null)
			return;
		// Overwrites the output on each run; a getter that throws surfaces as
		// InvocationTargetException.
		phoneAssignmentPropertyValue = PropertyUtils.getProperty(phoneAssignment,
				phoneAssignmentPropertyName.name());
	}

}
