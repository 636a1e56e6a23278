/*
 * Returns the last name element of the given path using File.getName, without touching the file
 * system or resolving resources. A null path is caught and reported as an empty name.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;

@Function(description = "Returns the name of the file or directory denoted by this abstract pathname."
                        + " This is just the last name in the path name's name sequence. If the path name's name sequence is empty,"
                        + " then the empty string is returned.")
public class GetFileOrDirName implements IBaseExecutable
{
    @InputVar(type = VariableType.FILE_RESOURCE,
              label = "Path",
              description = "File or directory path")
    public String path = "";

    @OutputVar(label = "File or Directory name",
               description = "The name of the file or directory denoted by this abstract pathname,"
                             + " or the empty string if this pathname's name sequence is empty.")
    public String fileOrDirName = "";

    @Override
    public void execute( IRuntimeEnvironment context ) throws Exception
    {
        File file;

        try {
            // Only new File(null) throws NullPointerException here. For example,
            // "/var/data/report.txt" gives "report.txt", "/var/data/" gives "data" because File
            // drops the trailing slash, and "/" or "" gives "".
            file = new File( path );
        } catch (NullPointerException npe) {
            context.getLog().error( "The entered path is insufficient: " + path );
            fileOrDirName = "";
            return;
        }
        fileOrDirName = file.getName();
    }
}
