// Stand-in for the PBX core: file services of the system; the tracker deletes temporary files once their marker is collected.
package de.starface.core.component.filesystem;

import org.apache.commons.io.FileCleaningTracker;

public class FileSystemComponent {

    private final FileCleaningTracker fileCleaningTracker = new FileCleaningTracker();

    public FileCleaningTracker getFileCleaningTracker() {
        return fileCleaningTracker;
    }
}
