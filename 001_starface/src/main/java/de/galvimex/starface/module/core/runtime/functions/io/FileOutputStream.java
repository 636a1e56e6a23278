/*
 * Opens an output stream on a file that createNewFile makes sure exists as a regular file, so a
 * blank name produces a new, uniquely named file in the instance data directory. append chooses
 * between appending and truncating. The stream is handed out open.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;
import java.io.OutputStream;

@Function(description = "Creates an output stream that writes data to a file."
                        + " A file with unique name will be created if the file name is omitted."
                        + " If no absolute path is specified, the file path will be resolved against the module's data directory.")
public class FileOutputStream extends FileFunction
{
    @InputVar(type = VariableType.FILE_RESOURCE,
              label = "File",
              description = "Filename or file path to write to."
                            + " If  omitted, a new file with a unique name will be created.")
    public String file;

    @InputVar(label = "Append",
              description = "If true: Append input to the end of the file."
                            + " If false: Overwrite existing file content.")
    public Boolean append = false;

    @OutputVar(label = "Output",
               description = "The file content as an output stream."
                             + " If append is selected, the return value will contain the original file with appended content.")
    public OutputStream outputStream;

    @Override
    public void execute( IRuntimeEnvironment context ) throws Exception
    {
        // createNewFile throws when the path cannot be created or names a directory, so no stream
        // is opened in that case. With a blank input the generated path is not written back to
        // file; only the stream is returned.
        File f = createNewFile( context, file );
        // The name is fully qualified because this class is itself named FileOutputStream.
        outputStream = new java.io.FileOutputStream( f, append );
    }
}
