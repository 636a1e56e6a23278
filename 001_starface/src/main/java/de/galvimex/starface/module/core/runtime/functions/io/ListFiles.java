package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads a module instance's data directory or a directory specified by a path
 * and returns all files.
 * 
 */
@Function(description = "Lists all files in a given path or the module's data directory.")
public class ListFiles extends FileFunction {

	@InputVar(type = VariableType.FILE_RESOURCE, label = "Path", description = "Path to directory to read. If empty the module's data directory will be read.")
	public String path = "";

	@OutputVar(label = "File paths", description = "Returns a list of file paths.")
	public List<String> fileList = new ArrayList<String>();

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {

		// Base directory: used as is for a blank path and as the parent of a relative one.
		File dir = context.getInstanceDataDir();

		// Check if a path is given
		if (StringUtils.isNotBlank(this.path)) {

			// Resolve the given Path
			if (this.isAbsolutePath(this.path)) {

				// Paths the helper treats as absolute are used as given and ignore the data
				// directory.
				dir = new File(this.path);
			} else {

				// For Relative Paths
				dir = new File(dir, this.path);
			}
		}

		// Check if the given Path is a Directory which exists
		if ((dir.exists()) && (dir.isDirectory())) {

			File[] files = dir.listFiles();
			// listFiles returns null on an I/O error even after the existence check; the list then
			// stays empty.
			if (files == null) {
				return;
			}

			for (File f : files) {

				// Add all files found
				if (f.isFile()) {

					// Only regular files are added, never directories. Entries are appended; the
					// list is not reset within execute.
					fileList.add(f.getAbsolutePath());
				}
			}
		}
	}
}
