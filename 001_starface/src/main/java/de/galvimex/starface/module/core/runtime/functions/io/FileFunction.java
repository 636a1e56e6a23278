/*
 * Shared path resolution for the file functions. createFilePath first asks the runtime for a
 * resource file by name, then falls back to treating the name as absolute or as relative to the
 * instance data directory. When the name is blank, it invents a fresh UUID name instead.
 * createNewFile builds on createFilePath to make sure a regular file exists at the resolved path.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public abstract class FileFunction implements IBaseExecutable
{
    /**
     * A path counts as absolute if it starts with a drive letter and backslash, a slash, or a
     * backslash; "C:\tmp", "/var/x" and "\share" match, while "data/x" and "C:/x" do not.
     */
    private static final Pattern ABSOLUTE_PATH_PATTERN = Pattern.compile( "^(?:[a-zA-Z]:\\\\|/|\\\\)" );

    protected boolean isAbsolutePath( String path )
    {
        Matcher matcher = ABSOLUTE_PATH_PATTERN.matcher( path );
        // Because the pattern is anchored with ^, find tests only the start of the string.
        return matcher.find();
    }

    protected File createFilePath( IRuntimeEnvironment context, String name ) throws IOException
    {
        File f = null;
        boolean generated = false;

        if (StringUtils.isBlank( name ))
        {
            generated = true;
            name = UUID.randomUUID().toString();
        } else
        {
            // The resource lookup is consulted only for nonblank names, and a null result falls
            // through to plain path handling.
            f = context.findResourceFile( name );
        }

        if (f == null)
        {
            if (isAbsolutePath( name ))
            {
                f = createFile( name );
            } else
            {
                f = createFile( context.getInstanceDataDir(), name );
            }
        }

        // If a generated name already exists, the method retries recursively with a new UUID, so a
        // blank name always yields a path that did not exist when checked.
        if (f.exists() && generated)
        {
            return createFilePath( context, "" );
        }

        return f;
    }

    protected File createNewFile( IRuntimeEnvironment context, String name ) throws IOException
    {
        File f = createFilePath(context, name);
        if (context.getLog().isDebugEnabled())
        {
            context.getLog().debug("Create file " + f.getAbsolutePath());
        }

        if (!f.exists())
        {
            File parent = f.getParentFile();
            if (parent != null)
            {
                // The mkdirs result is not checked; a parent that still does not exist then
                // surfaces as the IOException from createNewFile.
                parent.mkdirs();
            }

            // createNewFile returns false if an entry appeared at the path after the exists check,
            // which is reported here as an IOException.
            if (!f.createNewFile())
            {
                throw new IOException( "Unable to create file: " + f.getAbsolutePath() );
            }
        }

        // An existing directory skips the creation step above and is rejected here with
        // InvalidObjectException.
        if (f.isDirectory())
        {
            throw new InvalidObjectException( "A directory with same name exists already: " + f.getAbsolutePath() );
        }

        return f;
    }

    File createFile( String pathname )
    {
        return new File( pathname );
    }

    File createFile( File parent, String child )
    {
        return new File( parent, child );
    }
}
