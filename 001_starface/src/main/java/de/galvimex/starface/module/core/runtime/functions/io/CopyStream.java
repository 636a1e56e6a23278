/*
 * Copies all remaining bytes from the input stream to the output stream with IOUtils.copy, and
 * does nothing when either stream is null. Neither stream is closed or flushed here, so closing
 * stays with whoever opened them.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

@Function(description = "Copies all data from an input stream to an output stream.")
public class CopyStream implements IBaseExecutable
{
    @InputVar(label = "Source",
              description = "Source input stream.")
    public InputStream inputStream;

    @InputVar(label = "Destination",
              description = "Destination output stream.")
    public OutputStream outputStream;

    @Override
    public void execute( IRuntimeEnvironment context ) throws Exception
    {
        if (inputStream == null || outputStream == null)
        {
            // A missing stream is a silent no-op: nothing is logged and no exception is thrown.
            return;
        }

        IOUtils.copy( inputStream, outputStream );
    }
}
