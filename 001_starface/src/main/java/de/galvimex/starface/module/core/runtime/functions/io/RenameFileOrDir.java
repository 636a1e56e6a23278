/*
 * Renames an entry inside one directory by building the old and new paths from the same parent and
 * calling File.renameTo. It refuses to run on blank inputs, a missing source or an existing
 * target, logs each of these cases and leaves successful false.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Renames a file or directory in the specified directory according to the given
 * strings.
 * 
 */
@Function(description = "Renames a file or directory.")
public class RenameFileOrDir extends FileFunction {

	@InputVar(type = VariableType.FILE_RESOURCE, label = "Path", description = "The parent directory of the file or directory.")
	public String parentDir = "";

	@InputVar(type = VariableType.FILE_RESOURCE, label = "Original name", description = "The original name of the file or directory.")
	public String originalName = "";

	@InputVar(type = VariableType.FILE_RESOURCE, label = "New name", description = "The new name of the file or directory")
	public String newName = "";

	@OutputVar(label = "Success", description = "Returns if the operation was successful.")
	public boolean successful;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {

		// Check for inputs
		if ((StringUtils.isNotBlank(this.parentDir)) && (StringUtils.isNotBlank(this.originalName))
				&& (StringUtils.isNotBlank(this.newName))) {

			// Create new Files
			File originalFile = new File(this.parentDir, this.originalName);
			// Paths are joined directly and not resolved against the instance data directory, so a
			// relative parentDir is taken relative to the process working directory; for example,
			// "/data" and "a.txt" give "/data/a.txt".
			if (!originalFile.exists()) {

				context.getLog().error("The given original file does not exist.");
				return;
			}
			File newFile = new File(this.parentDir, this.newName);
			// An existing target is never overwritten; the rename stops here instead.
			if (newFile.exists()) {

				context.getLog().error("The new given filename does already exist.");
				return;
			}

			// renameTo reports failure by returning false rather than by throwing, so successful
			// carries its result directly.
			try {

				// Rename the File
				this.successful = originalFile.renameTo(newFile);

			} catch (Exception e) {

				context.getLog().error("An Error occurred while renaming file.");
			}

		} else {

			context.getLog().error("One of the given Parameters was empty.");
		}
	}

}
