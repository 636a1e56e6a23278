/*
 * Deletes a file or a whole directory tree whose path is resolved through createFilePath.
 * successful starts true, so a path that does not exist counts as deleted, and only an exception
 * during deletion makes it false.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;

import org.apache.commons.io.FileUtils;

@Function(description = "Deletes a file from the file system",
          name = "DeleteFileOrDirectory")
public class DeleteFile extends FileFunction
{

    @InputVar(type = VariableType.FILE_RESOURCE,
              label = "Filename or file path",
              description = "File to delete.")
    public String file;

    @OutputVar(label = "Success",
               description = "True if the file or directory was successfully deleted or does not exist.")
    public boolean successful = true;

    @Override
    public void execute( IRuntimeEnvironment context ) throws Exception
    {
        // A blank name resolves to a random, not yet existing path under the instance data dir, so
        // nothing is deleted and successful stays true.
        File f = createFilePath( context, file );
        if (f.exists())
        {
            try
            {
                // forceDelete removes directories recursively and throws on failure; the catch
                // logs only the input name, without the cause, and sets successful to false.
                FileUtils.forceDelete( f );
            } catch (Exception e)
            {
                successful = false;
                context.getLog().error( "Failed to delete file: " + file );
            }
        }
    }

}
