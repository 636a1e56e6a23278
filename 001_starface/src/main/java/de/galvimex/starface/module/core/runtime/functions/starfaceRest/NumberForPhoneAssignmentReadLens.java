/*
 * Reads one field of a NumberForPhoneAssignment, chosen by an enum, into a generic output. execute
 * requires both inputs and then uses commons-beanutils PropertyUtils to call the bean getter whose
 * property name equals the enum constant's name.
 */
package de.galvimex.starface.module.core.runtime.functions.starfaceRest;

import de.starface.rest.users.model.NumberForPhoneAssignment;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.Validate;

/**
 * Gets values from a NumberForPhoneAssignment object.
 *
 */
@Function(description = "Reads the fields of a number-to-phone assignment object.")
public class NumberForPhoneAssignmentReadLens implements IBaseExecutable {

	@InputVar(label = "Assignment", description = "Number to phone mapping.", valueByValueAllowed = false)
	public NumberForPhoneAssignment numberForPhoneAssignment;

	@InputVar(label = "Property name")
	public PropertyNames numberForPhoneAssignmentPropertyName;

	/**
	 * Primitive properties arrive boxed, so callers cast to the wrapper type.
	 */
	@OutputVar(label = "Property value")
	public Object numberForPhoneAssignmentPropertyValue;

	/**
	 * Constant names must match the bean's property names exactly, because name() is passed to
	 * PropertyUtils; e.g. phoneNumber is read through getPhoneNumber. A constant with no matching
	 * getter makes getProperty throw NoSuchMethodException.
	 */
	public enum PropertyNames {
		phoneNumberId, phoneNumber, active
	}

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		Validate.notNull(numberForPhoneAssignment, "NumberForPhoneAssignment object is null");
		Validate.notNull(numberForPhoneAssignmentPropertyName, "NumberForPhoneAssignment property name is null");

		if (numberForPhoneAssignmentPropertyName == null)
			return;
		numberForPhoneAssignmentPropertyValue = PropertyUtils.getProperty(numberForPhoneAssignment,
				numberForPhoneAssignmentPropertyName.name());
	}

}
