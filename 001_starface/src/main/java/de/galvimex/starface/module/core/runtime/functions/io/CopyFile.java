/*
 * Copies a source file or directory to a destination resolved through the runtime, deciding
 * beforehand whether an existing destination blocks the copy, is replaced or is merged into.
 * execute first runs validateInputs, which resolves both paths into fields, then applies the
 * overwrite rules, then copies a file with Commons IO or a directory with FileUtil.copyDir.
 * successful becomes true only when the copy call returns without IOException.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.commons.util.FileUtil;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

@Function(description = "Copies a file or directory to a new location. If the source is a directory, all files "
                        + "and sub-folders in this directory will be copied to the destination directory. The destination directory "
                        + "or -file will be created if it does not exist. If both source and destination are directories then the"
                        + " source directory will be merged into the destination.")
public class CopyFile extends FileFunction {

    @InputVar(label = "Source", description = "File or directory to copy.", type = VariableType.FILE_RESOURCE)
    public String source;

    @InputVar(label = "Destination", description = "Destination file or directory.", type = VariableType.FILE_RESOURCE)
    public String destination;

    @InputVar(label = "Force overwrite ", description = "If 'true', the already existing destination file(s) will be "
                                                        + "overwritten.")
    public boolean forceOverwrite;

    @OutputVar(label = "Success", description = "Returns true if the copy operation was successful.")
    public boolean successful;

    /**
     * Set only by a successful validateInputs; execute reads them afterwards.
     */
    private File sourceFile;
    private File destinationFile;

    @Override
    public void execute(IRuntimeEnvironment context) throws IOException {
        if (!validateInputs(context)) {
            return;
        }

        if (destinationFile.exists()) {
            if (forceOverwrite) {
                // Only a file/directory mismatch is deleted up front; a destination of the same
                // type is left to the copy call to overwrite or merge.
                boolean typesDiffer = (sourceFile.isFile() && destinationFile.isDirectory()
                                       || sourceFile.isDirectory() && destinationFile.isFile());
                if (typesDiffer) {
                    try {
                        forceDelete(destinationFile);
                    }
                    catch (IOException e) {
                        // A failed deletion is only logged, and the copy below is still attempted.
                        context.getLog().error("Copying of file failed: " + e.getMessage(), e);
                    }
                }
            }
            else {
                // Without overwrite, a file source or a directory copied onto a file stops here; a
                // directory onto an existing directory goes on to merge with overwrite off.
                if (sourceFile.isFile() || sourceFile.isDirectory() && destinationFile.isFile()) {
                    context.getLog().debug("Destination exists already: " + destinationFile.getAbsolutePath());
                    return;
                }
            }
        }

        try {
            if (sourceFile.isFile()) {
                // Example: file a.txt onto an existing directory out with forceOverwrite true: out
                // was deleted above, so a.txt is written as the file out.
                copyFile(sourceFile, destinationFile);
            }
            else {
                copyDirectory(sourceFile, destinationFile, forceOverwrite);
            }
        }
        catch (IOException e) {
            context.getLog().error("Copying of file or directory failed: " + e.getMessage(), e);
            return;
        }

        successful = true;
    }

    private boolean validateInputs(IRuntimeEnvironment context) {
        if (StringUtils.isBlank(source) || StringUtils.isBlank(destination)) {
            // Blank inputs return false without a log message, leaving successful false.
            return false;
        }

        File sourceFile;
        File destinationFile;

        try {
            sourceFile = createFilePath(context, this.source);
            destinationFile = createFilePath(context, this.destination);
        }
        catch (IOException e) {
            // A path that cannot be resolved also fails without a log message.
            return false;
        }

        if (!sourceFile.exists()) {
            context.getLog().debug("Source file/dir does not exist: " + source);
            return false;
        }

        this.sourceFile = sourceFile;
        this.destinationFile = destinationFile;

        return true;
    }

    void forceDelete(File file) throws IOException {
        FileUtils.forceDelete(file);
    }

    void copyFile(File source, File destination) throws IOException {
        FileUtils.copyFile(source, destination);
    }

    void copyDirectory(File source, File destination, boolean overwrite) throws IOException {
        FileUtil.copyDir(source, destination, overwrite);
    }
}
