/*
 * Opens a java.io.FileInputStream on a file found only through the runtime's resource lookup,
 * without createFilePath's fallback to absolute or data-directory paths. A null lookup result
 * throws FileNotFoundException. A result that does not exist or cannot be read leaves inputStream
 * null, and nothing is logged. The stream is handed out open, so the caller must close it.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

@Function(description = "Creates an input stream that reads from a specified file."
                        + " If no absolute path is specified, the file path will be resolved against the module's data directory.")
public class FileInputStream extends FileFunction
{
    @InputVar(type = VariableType.FILE_RESOURCE,
              label = "Filename or file path",
              description = "Filename or file path to read from.")
    public String file;

    @OutputVar(label = "Destination stream",
               description = "The destination input stream.")
    public InputStream inputStream;

    @Override
    public void execute( IRuntimeEnvironment context ) throws Exception
    {
        File f = context.findResourceFile( file );
        if (f == null)
        {
            throw new FileNotFoundException( file );
        }

        if (!f.exists() || !f.canRead())
        {
            return;
        }

        // The name is fully qualified because this class's own name shadows
        // java.io.FileInputStream.
        inputStream = new java.io.FileInputStream( f );
    }

}
