/*
 * Packs a list of files and directory trees into one ZIP archive and optionally deletes the
 * sources afterwards. execute stores the runtime context in a field that the helpers log through,
 * then validates all sources, then validates the destination (removing an existing archive when
 * overwrite is allowed), opens the stream with a checked compression level and walks each source
 * with traverseDirectory to add its entries. A validation failure returns early with successful
 * false. A failed compression deletes the partial archive, while the sources are deleted only
 * after full success.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

@Function(description = "Compresses a list of files and entire directories to a ZIP file.")
public class CompressToZIP extends FileFunction {

    @InputVar(label = "Source", type = VariableType.FILE_RESOURCE, description = "List of files and directories "
                                                                                 + "to compress.")
    public List<String> source;

    @InputVar(label = "Destination", type = VariableType.FILE_RESOURCE, description = "Absolute or relative path of a "
                                                                                      + "file name for the ZIP archive. Examples: 'Archive.zip','/compFiles/Archive.zip', "
                                                                                      + "'../files/Archive.zip'. The file name must end in '.zip'.")
    public String destination;

    @InputVar(label = "Compression Level", type = VariableType.NUMBER, description = "Acceptable levels are 0-9."
                                                                                     + " Higher level means better compression but at the cost of more execution time.")
    public int compressionLevel;

    @InputVar(label = "Overwrite", description = "If 'true', an existing destination file will be overwritten.")
    public boolean forceOverwrite;

    @InputVar(label = "Delete Source", description = "If 'true', the source files/directories will be deleted after"
                                                     + " the operation is complete.")
    public boolean deleteSource;

    @OutputVar(label = "Success", description = "Returns true if compression was successful.")
    public boolean successful;

    /**
     * Set at the start of execute; the helpers below read it, so they must not run before execute.
     */
    private IRuntimeEnvironment context;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        this.context = context;

        final List<File> sourcesToCompress = checkAndConvertSources();
        if (sourcesToCompress == null) {
            context.getLog().error("Insufficient sources!!!");
            return;
        }

        final File zipFile = checkAndConvertDestination();
        if (zipFile == null) {
            context.getLog().error("Insufficient destination!!!");
            return;
        }

        try (ZipOutputStream zipStream = newZipOutputStream(zipFile)) {
            // compressSources returns false when a source cannot be traversed. Any exception leaves
            // successful false and skips deletion.
            successful = compressSources(sourcesToCompress, zipStream);
        }
        catch (Exception e) {
            // An exception thrown before compressSources returns leaves successful false, which
            // leads to the cleanup below.
            e.printStackTrace();
        }

        if (successful) {
            if (!deleteSourceFiles(sourcesToCompress)) {
                context.getLog().warn("Could not delete all source files");
            }
        }
        else {
            context.getLog().error("Compression failed.");
            // Removes the partial archive written by this run.
            FileUtils.deleteQuietly(zipFile);
        }
    }

    private String omitFileSeparatorAtTheEnd(String path) {
        // Strips every trailing separator, e.g. 'logs//' becomes 'logs'; a bare '/' becomes empty
        // and is then rejected as blank.
        while (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    private List<File> checkAndConvertSources() throws Exception {
        final List<File> result = new LinkedList<>();

        // All-or-nothing: the first blank or missing entry rejects the whole list by returning
        // null.
        for (String sourceEntry : source) {
            sourceEntry = omitFileSeparatorAtTheEnd(sourceEntry);
            if (StringUtils.isBlank(sourceEntry)) {
                context.getLog().error("Source entry cannot be blank: " + sourceEntry);
                return null;
            }

            final File sourceFile = createFilePath(context, sourceEntry);
            if (!sourceFile.exists()) {
                context.getLog().error("Source entry does not exist on the file system: " + sourceEntry);
                return null;
            }

            result.add(sourceFile);
        }
        return result;
    }

    private File checkAndConvertDestination() throws IOException {
        if (StringUtils.isBlank(destination)) {
            context.getLog().error("Destination cannot be blank: " + destination);
            return null;
        }

        // Only these three spellings are accepted, so 'a.zIp' is rejected.
        if (Stream.of(".zip", ".ZIP", ".Zip").noneMatch(s -> destination.endsWith(s))) {
            context.getLog().error("Destination should have file extension '.zip': " + destination);
            return null;
        }

        final File zipFile = createFilePath(context, destination);
        // Creates missing parent directories before the archive is opened.
        zipFile.getParentFile().mkdirs();

        // Runs before compression, so an existing archive is already gone when compressing starts.
        if (!deletePreviousArchive(zipFile)) {
            return null;
        }
        return zipFile;
    }

    private boolean compressSources(List<File> sourcesToCompress, final ZipOutputStream zipStream) throws Exception {
        // One buffer is reused for all files; each read copies at most 1024 bytes into the current
        // entry.
        final byte[] dataBuffer = new byte[1024];

        for (File sourceEntry : sourcesToCompress) {
            // Paths come back relative to the source's parent and start with the source's own
            // name, so each source keeps that name as its top folder in the archive.
            final List<String> paths = traverseDirectory(sourceEntry.getPath());
            if (paths == null) {
                return false;
            }
            for (String path : paths) {
                // Resolving against the parent reverses the relative path built by
                // traverseDirectory.
                final File unitToCompress = new File(sourceEntry.getParent(), path);
                final String zipName;
                if (File.separatorChar == '/') {
                    zipName = path;
                }
                else {
                    // ZIP entry names use '/', so Windows separators are converted; e.g.
                    // 'logs\a.txt' becomes 'logs/a.txt'.
                    zipName = path.replace(File.separatorChar, '/');
                }

                if (unitToCompress.isFile()) {
                    try ( FileInputStream fin = new FileInputStream(unitToCompress);  BufferedInputStream in = new BufferedInputStream(fin, 1000)) {
                        // ZipOutputStream rejects a name already used with ZipException, so two
                        // sources with the same final name end the run in execute's catch.
                        zipStream.putNextEntry(new ZipEntry(zipName));

                        int count;
                        while ((count = in.read(dataBuffer, 0, dataBuffer.length)) != -1) {
                            zipStream.write(dataBuffer, 0, count);
                        }
                    }
                }
                else {
                    // A trailing slash marks a directory entry, which keeps empty folders in the
                    // archive. Example: source /data/logs holding a.txt yields the entries 'logs/'
                    // and 'logs/a.txt'.
                    zipStream.putNextEntry(new ZipEntry(zipName + "/"));
                }

                zipStream.closeEntry();
            }
            zipStream.flush();
        }
        return true;
    }

    private List<String> traverseDirectory(String directory) {
        final List<String> paths = new LinkedList<>();
        // Directory paths still to list, relative to root; popping from the stack gives a
        // depth-first walk without recursion.
        final Stack<String> treeStructure = new Stack<>();
        final File first = new File(directory);

        if (!first.canRead()) {
            context.getLog().error("Cannot read file or directory: " + first.getPath());
            return null;
        }

        // If statement needed to deal with C:\ and other
        // invisible root directories
        final String name;
        // A file system root has an empty name, so its full path is used instead.
        if (first.getName().equals("")) {
            name = first.getPath();
        }
        else {
            name = first.getName();
        }
        paths.add(name);

        if (first.isFile()) {
            return paths;
        }
        else if (first.isDirectory()) {
            // Parent of the start entry; every pushed relative path is resolved against it.
            final String root = first.getParent();
            treeStructure.push(name);

            while (!treeStructure.isEmpty()) {
                final String relativePath = treeStructure.pop();
                final File processingDir = new File(root, relativePath);
                final String[] directoryEntries = processingDir.list();

                if (directoryEntries == null) { // Directory cannot be listed
                    // An unlistable directory is skipped silently, while an unreadable file below
                    // aborts the whole traversal.
                    continue;
                }

                for (String directoryEntry : directoryEntries) {
                    final File current = new File(processingDir, directoryEntry);
                    if (current.isFile()) {
                        if (!current.canRead()) {
                            context.getLog().error("Cannot read file: " + current.getPath());
                            return null;
                        }
                        paths.add(relativePath + File.separator + directoryEntry);
                    }
                    else if (current.isDirectory()) {
                        paths.add(relativePath + File.separator + directoryEntry);
                        treeStructure.push(relativePath + File.separator + directoryEntry);
                    }
                    else {
                        // Anything that is neither file nor directory aborts the traversal, which
                        // makes compressSources report failure.
                        context.getLog().error("Entry: " + current.getPath() + " is neither file "
                                               + "nor a directory.");
                        return null;
                    }
                }
            }
            return paths;
        }

        context.getLog().error("Entry: " + first.getPath() + " is neither file nor a directory.");
        return null;
    }

    private boolean deleteSourceFiles(List<File> targetsToDelete) {
        boolean success = true;
        // With deleteSource off nothing is deleted and the result is true.
        if (deleteSource) {
            for (File target : targetsToDelete) {
                try {
                    FileUtils.forceDelete(target);
                }
                catch (IOException e) {
                    context.getLog().warn("Unable to delete target file: " + target, e);
                    // Keeps going with the remaining targets and only reports that at least one
                    // deletion failed.
                    success = false;
                }
            }
        }
        return success;
    }

    ZipOutputStream newZipOutputStream(File file) throws FileNotFoundException {
        // The file is created before the level is checked.
        final ZipOutputStream result = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));

        if (compressionLevel < 0 || compressionLevel > 9) {
            context.getLog().warn("compressionLevel is incorrect: " + compressionLevel + ". Using 5 instead");
            // Writes the fallback back into the input field, so e.g. a level of 12 becomes 5 for
            // the rest of the run.
            compressionLevel = 5;
        }
        result.setLevel(compressionLevel);
        return result;
    }

    boolean deletePreviousArchive(File archive) {
        if (archive.exists()) {
            if (forceOverwrite) {
                try {
                    FileUtils.forceDelete(archive);
                }
                catch (IOException e) {
                    context.getLog().error("Unable to delete target file: " + destination, e);
                    return false;
                }
            }
            else {
                // An existing archive without overwrite rejects the destination, logged only at
                // debug level, so execute then reports an insufficient destination.
                context.getLog().debug("Destination already exists: " + destination + " Use forceOverwrite to "
                                       + "overwrite it.");
                return false;
            }
        }
        return true;
    }
}
