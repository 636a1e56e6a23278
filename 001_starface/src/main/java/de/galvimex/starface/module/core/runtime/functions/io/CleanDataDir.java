/*
 * Empties the instance data directory given by the runtime while keeping the directory itself,
 * using Commons IO cleanDirectory. A missing directory is a no-op, and any failure during deletion
 * is only logged as a warning, so the process never fails here.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

@Function(description = "Deletes all files from the module data directory. Resources configured by the module designer are not affected by this function.")
public class CleanDataDir implements IBaseExecutable {
    
    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        final File instanceDataDir = context.getInstanceDataDir();
        if (!instanceDataDir.exists()) {
            // Nothing to clean; cleanDirectory would otherwise throw for a missing directory.
            return;
        }
        
        try {
            cleanDataDirectory(instanceDataDir);
        }
        catch (Exception e) {
            // cleaning the data directory is rather an optional step. The
            // process should not fail because of warnings
            context.getLog().warn("Cleaning of data directory failed");
        }
    }
    
    void cleanDataDirectory(File directory) throws IOException {
        FileUtils.cleanDirectory(directory);
    }
    
}
