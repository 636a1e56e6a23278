package de.galvimex.starface.module.manager.moduleList.importModule;

import de.galvimex.starface.module.core.model.Module;

import java.io.File;

/**
 * The Form bean for import actions.
 */
public class ModuleImportForm {

	/**
	 * Message keys.
	 */
	protected final String MESSAGE_REPLACE_INSTALLED = "module.manager.moduleList.import.replaceMessage";
	/**
	 * doUpload picks MESSAGE_INSTALL_NEW when no installed module shares the uploaded id, and
	 * MESSAGE_REPLACE_INSTALLED otherwise. Both are instance fields, so they are read through a
	 * form instance.
	 */
	protected final String MESSAGE_INSTALL_NEW = "module.manager.moduleList.import.installMessage";

	/**
	 * Message to display. Defined by key
	 */
	private String message = "";

	/** The installed version of the uploaded module. */
	private Module installed;

	/** The module loaded from the uploaded file. */
	private Module uploaded;
	/** The uploaded module-file. */
	private File uploadedFile;

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(String message) {
		// The message starts as an empty string until an upload sets a key.
		this.message = message;
	}

	/**
	 * @return the installed
	 */
	public Module getInstalled() {
		// Null when no module with the uploaded module's id is installed.
		return installed;
	}

	/**
	 * @param installed
	 *            the installed to set
	 */
	public void setInstalled(Module installed) {
		this.installed = installed;
	}

	/**
	 * @return the uploaded
	 */
	public Module getUploaded() {
		return uploaded;
	}

	/**
	 * @param uploaded
	 *            the uploaded to set
	 */
	public void setUploaded(Module uploaded) {
		this.uploaded = uploaded;
	}

	/**
	 * @return the uploaded file
	 */
	public File getUploadedFile() {
		// This is the temporary copy made by doUpload, not the original upload location.
		return uploadedFile;
	}

	/**
	 * @param uploadedFile
	 *            the uploaded file to set
	 */
	public void setUploadedFile(File uploadedFile) {
		this.uploadedFile = uploadedFile;
	}
}
