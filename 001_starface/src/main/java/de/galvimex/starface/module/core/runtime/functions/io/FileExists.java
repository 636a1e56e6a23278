/*
 * Sets exists to whether the name, resolved through createFilePath, denotes an existing regular
 * file; a directory of that name gives false.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;

@Function(description = "Checks whether a file exists")
public class FileExists extends FileFunction
{

    @InputVar(type = VariableType.FILE_RESOURCE,
              label = "Filename or file path",
              description = "File to check.")
    public String file;

    @OutputVar(label = "Exists",
               description = "'true' if file exists, otherwise 'false'.")
    public Boolean exists = false;

    @Override
    public void execute( IRuntimeEnvironment context ) throws Exception
    {
        File f = createFilePath( context, file );
        // isFile is false for directories and missing paths, and a blank input also gives false
        // because createFilePath turns it into an unused random name.
        exists = (f != null && f.isFile());
    }

}
