/*
 * Resolves the parent directory of a path string by splitting off its last name element with
 * java.io.File, without touching the file system, and stores it in parentDirectory. A path with no
 * parent, such as a bare name, leaves the output empty and logs a warning.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;

/**
 * Function class that provides the parent directory path(s) of the specified
 * file or path.
 * 
 */
@Function(description = "Returns the path to the parent directory of the directory or of the file that the supplied path parameter points to.")
public class GetParentDir implements IBaseExecutable {

	@InputVar(type = VariableType.FILE_RESOURCE, label = "Path", description = "File or directory path. The empty string implies the module instance local directory.")
	public String path = "";

	@OutputVar(label = "Parent Directory", description = "The path of the parent directory. Will be empty if the parent directory cannot be determined.")
	public String parentDirectory = "";

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {

		// Create a file instance
		File file = null;
		try {
			// The File constructor throws NullPointerException only when path is null; that case
			// is logged and gives an empty result.
			file = new File(path);
		} catch (NullPointerException e) {
			context.getLog().error("The entered path is insufficient: " + path);
			parentDirectory = "";
			return;
		}
		// The split is purely lexical: "a/b.txt" gives "a", while "b.txt" or "" gives null and
		// takes the warning branch.
		File parent = file.getParentFile();

		// Check if we got the parent dir
		if (parent != null) {

			// Return parent directory
			parentDirectory = parent.getPath();

		} else {

			context.getLog().warn("Parent directory for this path does not exist. Path: " + path);
			parentDirectory = "";
		}

	}
}
