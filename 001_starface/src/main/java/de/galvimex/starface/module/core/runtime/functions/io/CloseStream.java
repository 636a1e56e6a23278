/*
 * Closes an optional input stream and an optional output stream handed in by the process, each
 * independently, so a failure on the first still lets the second close.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

@Function(description = "Closes an input stream and/or an output stream.")
public class CloseStream implements IBaseExecutable {
    
    @InputVar(label = "Input stream", description = "Input stream to close.")
    public InputStream inputStream;
    
    @InputVar(label = "Output stream", description = "Output stream to close.")
    public OutputStream outputStream;
    
    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        closeQuietly(inputStream);
        closeQuietly(outputStream);
    }
    
    private void closeQuietly(Closeable resource) {
        try {
            // A stream left unset throws NullPointerException here, which is swallowed like any
            // close failure, so either input may be null.
            resource.close();
        }
        catch (Exception e) {
            // just ignore
        }
    }
    
}
