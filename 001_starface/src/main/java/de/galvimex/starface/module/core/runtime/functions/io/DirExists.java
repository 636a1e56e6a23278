/*
 * Sets dirExists to whether the path, resolved through createFilePath, names an existing
 * directory; plain files and missing paths give false.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;

@Function(description = "Checks whether a directory exists.")
public class DirExists extends FileFunction
{

    @InputVar(type = VariableType.FILE_RESOURCE,
              label = "Path",
              description = "Path of the directory to check.")
    public String path;

    @OutputVar(label = "Exists",
               description = "'true' if the directory exists, otherwise 'false'.")
    public Boolean dirExists = false;

    @Override
    public void execute( IRuntimeEnvironment context ) throws Exception
    {
        File f = createFilePath( context, path );
        // isDirectory is false for missing paths, and a blank path resolves to an unused random
        // name under the instance data dir, so it also gives false.
        dirExists = (f != null && f.isDirectory());
    }
}
