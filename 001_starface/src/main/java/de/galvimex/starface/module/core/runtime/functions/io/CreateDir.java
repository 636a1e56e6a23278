/*
 * Creates a directory under a parent that defaults to the instance data directory; an absolute
 * parent is taken as given, and a relative one is resolved against that directory. A blank name is
 * replaced by a random UUID. On success the function sets successful and stores the absolute path
 * in dir, and an already existing directory also counts as success. An existing file of that name,
 * or a failed mkdirs, only logs an error and leaves the outputs at their defaults.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Creates a new directory if the directory does not exist. "
                        + "A directory with unique name will be created if the name is omitted. "
                        + "If no absolute path specified, the new directory will be created in the module's data directory.")
public class CreateDir extends FileFunction
{
    @InputVar(label = "Parent directory",
              description = "Path to parent directory. If omitted, the module data directory will be used.")
    public String parentDir = "";

    @InputVar(label = "Name",
              description = "Name of new directory. If omitted, a unique name will be generated.")
    public String dirName = "";

    @OutputVar(label = "Created",
               description = "Path to the created directory.")
    public String dir = "";

    @OutputVar(label = "Success",
               description = "'true' if directory was successfully created or does already exist.")
    public boolean successful;

    @Override
    public void execute( IRuntimeEnvironment context ) throws Exception
    {
        // The default parent is the instance data dir; for example, parentDir "exports" and
        // dirName "calls" give "<instance data dir>/exports/calls".
        File parentFile = context.getInstanceDataDir();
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

        if (StringUtils.isBlank( dirName ))
        {
            // The generated name is written back into dirName.
            dirName = UUID.randomUUID().toString();
        }

        File dirFile = new File( parentFile, dirName );

        if (dirFile.exists() && dirFile.isFile())
        {
            context.getLog().error( "A file with equals name exists already: " + dirFile.getAbsolutePath() );
            return;
        }

        // The exists test comes first because mkdirs returns false when nothing had to be created,
        // which would otherwise fail for an existing directory; mkdirs also creates missing
        // parents.
        if (!dirFile.exists() && !dirFile.mkdirs())
        {
            context.getLog().error( "Unable to create directory: " + dirFile.getAbsolutePath() );
            return;
        }

        // The outputs are set only here; every earlier return leaves successful false and dir
        // empty.
        successful = true;
        dir = dirFile.getAbsolutePath();
    }

}
