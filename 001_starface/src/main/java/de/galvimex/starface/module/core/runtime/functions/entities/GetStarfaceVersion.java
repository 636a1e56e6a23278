/*
 * Returns the installed platform version string from StarfaceReleaseInfo through the helper
 * getVersion.
 */
package de.galvimex.starface.module.core.runtime.functions.entities;

import de.galvimex.starface.StarfaceReleaseInfo;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(description = "Returns the version number of the currently installed STARFACE.")
public class GetStarfaceVersion implements IBaseExecutable {

    @OutputVar(label = "Version", description = "The version of the installed STARFACE software. String of the form 'A.B.C.D'.", type = VariableType.STRING)
    public String version = "";

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        this.version = getVersion();
    }

    /**
     * Package-private and non-static, so a subclass in the same package can replace the version
     * source, for instance with a fixed string; execute always goes through this method.
     */
    String getVersion() {
        return StarfaceReleaseInfo.getVersion();
    }
}
