/*
 * Fetches the license component from the runtime provider and copies its hardware id into the
 * output variable.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.starface.license.manager.LicenseComponent;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

/**
 * Returns the HardwareId of the appliance as a String
 * 
 */
@Function
(
	visibility = Visibility.Private,
	description = "Returns the HardwareId of the appliance as a String."
)
public class GetHardwareId implements IBaseExecutable
{

	// Output value; it starts empty and is replaced by whatever the license component returns.
	@OutputVar (label = "HardwareId String")
	public String hardwareId = "";
	
	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		// The fetched component is cast to LicenseComponent before getHardwareId is called.
		LicenseComponent lC = (LicenseComponent) context.provider().fetch(LicenseComponent.class);
		this.hardwareId = lC.getHardwareId();
	}
}
