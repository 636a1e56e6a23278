/*
 * Exposes the absolute filesystem path of the calling module instance's data directory as an
 * output variable.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(
        visibility = Visibility.Private,
        description = "Returns the absolute path to this instance data directory.")
public class GetAbsolutePathToInstanceDataDir implements IBaseExecutable {

    @OutputVar(label = "Absolute Path to Instance Data Directory")
    public String absolutePathToDataDir = "";

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // getAbsolutePath resolves a relative directory against the process working directory; the
        // directory is not created or checked for existence here.
        absolutePathToDataDir = context.getInstanceDataDir().getAbsolutePath();
    }
}
