/*
 * Reads one property from an arbitrary object through Commons BeanUtils and stores it in the
 * output field. Any failure in the lookup propagates as an exception from execute.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.variables;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.beanutils.PropertyUtils;

@Function(description = "Gets a JavaBean property. Throws exception on failure.")
public class GetObjectProperty implements IBaseExecutable {

	@InputVar(label = "Java Bean")
	public Object javaBean;

	@InputVar(label = "Property name")
	public String propertyName;

	@OutputVar(label = "Property value")
	public Object propertyValue;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {

		// PropertyUtils resolves the name through the bean's getters, so a nested path such as
		// "a.b" walks a chain of getters. The value is returned without conversion.
		propertyValue = PropertyUtils.getProperty(javaBean, propertyName);
	}
}
