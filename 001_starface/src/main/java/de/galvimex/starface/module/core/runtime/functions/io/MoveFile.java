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

/**
 * Moves a file or a directory to another location. If the source is a
 * directory, all files and subfolders of this directory will be moved to the
 * destination directory. The destination directory or file will be created if
 * it does not exist.
 */
@Function(description = "Moves a file or a directory to another location. If the source is a directory, all files and subfolders of this directory will be moved to the destination directory. The destination directory or file will be created if it does not exist.")
public class MoveFile extends FileFunction {

	@InputVar(label = "Source", type = VariableType.FILE_RESOURCE, description = "The file or directory to move.")
	public String source;

	@InputVar(label = "Destination", type = VariableType.FILE_RESOURCE, description = "The destination file or directory.")
	public String destination;

	@InputVar(label = "Overwrite", description = "If \'true\', the existing destination file will be overwritten.")
	public boolean forceOverwrite;

	@OutputVar(label = "Success", description = "Returns true if file moving was successful.")
	public boolean successful;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {

		// A blank source or destination leaves successful false and logs nothing.
		if ((StringUtils.isBlank(this.source)) || (StringUtils.isBlank(this.destination))) {
			return;
		}

		// Get the file to move
		File old = this.createFilePath(context, this.source);
		// A missing source is logged only at debug level; successful stays false.
		if (!old.exists()) {
			context.getLog().debug("File to move does not exist: " + this.source);
			return;
		}

		// Get the new file and delete if existing.
		File target = this.createFilePath(context, this.destination);
		if (target.exists()) {

			// Without the overwrite flag an existing target ends the call silently, and both files
			// are kept.
			if (!this.forceOverwrite) {
				return;
			}

			try {

				// forceDelete also removes a directory with all its content. The delete happens
				// before the move, so if the move then fails, the old target is gone.
				FileUtils.forceDelete(target);

			} catch (IOException e) {

				context.getLog().debug("Unable to delete target file: " + this.destination, e);
				return;
			}
		}

		// Move ... should work now.
		try {

			FileUtil.move(old, target);

		} catch (IOException e) {

			context.getLog().debug("Unable to rename file '" + this.source + "' to '" + this.destination + "'");
			return;
		}

		// Reached only when the move returned without an exception.
		this.successful = true;
	}
}
