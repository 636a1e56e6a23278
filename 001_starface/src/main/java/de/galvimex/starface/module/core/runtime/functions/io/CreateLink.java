/*
 * Creates a symbolic link by running "ln -s" as an external process. It first resolves the parent
 * directory and link name and checks that the target exists. The default parent is the module data
 * directory, not the instance data directory. Any existing entry under the link name is deleted
 * first and a missing parent is created. After ln exits, success depends on whether the link path
 * exists.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

@Function(description = "Creates a Symbolic link in the filesystem.")
public class CreateLink extends FileFunction
{

    @InputVar(label = "Parent directory.",
              description = "Where to create the new link. If omitted, then module data directory will be used.")
    public String parentDir = "";

    @InputVar(label = "Target",
              description = "File or Directory, the link will point to .If omitted, the operation will fail.")
    public String target = "";

    @InputVar(label = "File name",
              description = "If omitted, then an unique file name will be generated.")
    public String fileName = "";

    @OutputVar(label = "Created Link",
               description = "Path to the created link.",
               type = VariableType.FILE_RESOURCE)
    public String file = "";

    @OutputVar(label = "Success",
               description = "'true' if new link was successful created.")
    public boolean successful;

    @Override
    public void execute( IRuntimeEnvironment context ) throws Exception
    {
        // This default parent is the module data dir, unlike the instance data dir that
        // createFilePath uses.
        File parentFile = context.getModuleDataDir();
        if (StringUtils.isNotBlank( parentDir ))
        {
            if (isAbsolutePath( parentDir ))
            {
                parentFile = new File( parentDir );
            } else
            {
                parentFile = new File( parentFile, parentDir );
            }
        }

        if (StringUtils.isBlank( fileName ))
        {
            // A blank name becomes a random UUID, so each call without a name creates a new link.
            fileName = UUID.randomUUID().toString();
        }

        File targetFile = null;

        if (StringUtils.isNotBlank( target ))
        {
            // ln resolves a relative target against the directory of the link, so the check does too.
            if (isAbsolutePath( target ))
            {
                targetFile = new File( target );
            } else
            {
                // For example, parent "/data/links", name "sub/l1" and target "../f.txt" check
                // "/data/links/sub/../f.txt".
                targetFile = new File( new File( parentFile, fileName ).getParentFile(), target );
            }
        } else
        {
            // A blank target ends here with only an error log, and successful stays false.
            context.getLog().error( "Unable to create link. Target File or Directory is missing " + target );
            return;
        }

        if (!targetFile.exists())
        {
            context.getLog().error(
                    "Unable to create link. Target File or Directory is missing " + targetFile.getAbsolutePath() );
            return;
        }

        File link = new File( parentFile, fileName );
        try
        {
            // Clears any existing entry under the link name. File.delete removes only files, links
            // and empty directories. A failure here is caught by the exists check that follows.
            link.delete();
        } catch (Exception e)
        {
        }
        if (link.exists())
        {
            context.getLog().error( "Unable to create link. Existing entry cannot be removed " + link.getAbsolutePath() );
            return;
        }

        // The parent must exist before ln can place the link in it; forceMkdir throws IOException
        // if it cannot be created, and that exception propagates out of execute.
        FileUtils.forceMkdir( parentFile );
        // The raw target string goes to ln, not targetFile, so a relative target stays relative
        // inside the link. Passing an argument array keeps spaces in paths from being split by a
        // shell. waitFor blocks until ln ends, but its exit code is not read.
        Runtime.getRuntime().exec(
                new String[]
                { "ln", "-s", target, link.getAbsoluteFile().toString() } ).waitFor();

        // File.exists follows the link, so this is true only if the link was created and its
        // target still resolves.
        if (!link.exists())
        {
            context.getLog().error( "Unable to create link " + link.getAbsolutePath() + " for target " + targetFile );
            return;
        }

        successful = true;
        file = link.getAbsolutePath();
    }

}
