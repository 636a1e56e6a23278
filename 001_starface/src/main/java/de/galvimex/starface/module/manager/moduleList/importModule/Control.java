/*
 * Handles the module manager's upload step. A plain-text upload, or a request that already carries
 * a license key, is treated as a license key and goes through license(). Any other file is loaded
 * as a module, moved to a tracked temporary file, recorded in the session form with the installed
 * version it would replace, and imported at once through doImport(). Each method returns a result
 * name: "moduleManager.uploadModule" shows the upload page again with a saved error, and
 * "moduleManager.uploadModule.close" signals success.
 */
package de.galvimex.starface.module.manager.moduleList.importModule;

import de.starface.core.component.filesystem.FileSystemComponent;
import de.starface.license.manager.LicenseComponent;
import de.starface.license.manager.ws.beans.license.RegistrationReturnCode;
import de.galvimex.commons.util.FileUtil;
import de.galvimex.starface.module.core.ModuleUpdateComponent;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.manager.AbstractUploadControl;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.Out;
import de.galvimex.struts2.interceptors.ScopeType;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionMessage;

public class Control extends AbstractUploadControl {

	private static final Logger log = LogManager.getLogger(Control.class);

	private ModuleImportForm moduleImportForm = new ModuleImportForm();

	/**
	 * Set either from the text of an uploaded plain-text file or through setLicenseKey; a non-null
	 * value sends doUpload down the license path.
	 */
	private String licenseKey;

	public Control() {

	}

	@Override
	public String execute() {
		return "success";
	}

	/**
	 * The content type is checked before the stored key, so a text upload always replaces any key
	 * set beforehand. Any exception in the module path, such as a failing read, load, move or
	 * import, ends in the generic import error.
	 */
	public String doUpload() {
		File upLoadFile = getUploadFile();
		try {
			if (StringUtils.equalsIgnoreCase(getContentType(), "text/plain")) {
				licenseKey = FileUtils.readFileToString(upLoadFile, StandardCharsets.UTF_8);
				return license();
			} else if (licenseKey != null) {
				return license();
			}

			// The upload is loaded as a module before it is moved, so a file that is not a module
			// fails here and no temporary copy is created.
			Module uploadedModule = moduleRegistry.loadModule(upLoadFile);
			File workingFile = File.createTempFile("uploadedModule", "zip");
			FileUtil.move(upLoadFile, workingFile);
			// The temporary copy is handed to the file-system component's cleaning tracker, so
			// nothing in this class deletes it explicitly.
			componentProvider().fetch(FileSystemComponent.class).getFileCleaningTracker()
					.track(workingFile.getAbsolutePath(), workingFile);
			moduleImportForm.setUploadedFile(workingFile);
			moduleImportForm.setUploaded(uploadedModule);
			moduleImportForm.setInstalled(moduleRegistry.getModule(uploadedModule.getId()));
			// getModule gives null when no module with this id is installed, which selects the
			// "install new" message instead of the "replace" message.
			if (moduleImportForm.getInstalled() == null) {
				moduleImportForm.setMessage(moduleImportForm.MESSAGE_INSTALL_NEW);
			} else {
				moduleImportForm.setMessage(moduleImportForm.MESSAGE_REPLACE_INSTALLED);
			}
			return doImport();

		} catch (Exception e) {
			this.saveError("moduleManager.moduleList",
					new ActionMessage("module.manager.moduleList.error.import"));
			return "moduleManager.uploadModule";
		}
	}

	/**
	 * Registration must return OK before the module download and install are attempted. A non-OK
	 * code logs the code and reports a registration error, while an exception from either step
	 * reports an install error.
	 */
	public String license() {
		try {
			RegistrationReturnCode registerSubLicense = componentProvider().fetch(LicenseComponent.class).registerSubLicense(licenseKey);
			if (registerSubLicense != RegistrationReturnCode.OK) {
				log.error("Unable to register LincenseKey, returning with code: " + registerSubLicense);
				this.saveError("moduleManager.moduleList",
						new ActionMessage("module.manager.moduleList.error.register.license"));
				return "moduleManager.uploadModule";
			}
			componentProvider().fetch(ModuleUpdateComponent.class).downloadAndinstallModuleWithLicenseKey(licenseKey);
			return "moduleManager.uploadModule.close";

		} catch (Exception e) {
			log.error("Unable to read LincenseKey.", e);
			this.saveError("moduleManager.moduleList",
					new ActionMessage("module.manager.moduleList.error.install.license"));
			return "moduleManager.uploadModule";
		}
	}

	/**
	 * Performs the import of a module.
	 *
	 * @return The result name
	 */
	public String doImport() {
		// The form is normally filled by doUpload just before this call; if it is absent, the same
		// import error is reported.
		if (moduleImportForm != null) {
			log.trace("Install Module");
			try {
				log.debug("Importing file: " + moduleImportForm.getUploadedFile().getAbsolutePath());
				moduleRegistry.importModule(moduleImportForm.getUploadedFile().getAbsolutePath(), true);
			} catch (Exception e) {
				this.saveError("moduleManager.moduleList",
						new ActionMessage("module.manager.moduleList.error.import"));
				// The stack trace is logged only when debug logging is enabled.
				if (log.isDebugEnabled()) {
					log.warn("Failed to import Module: ", e);
				} else {
					log.warn("Failed to import Module: ");
				}
				return "moduleManager.uploadModule";
			}
		} else {
			this.saveError("moduleManager.moduleList", new ActionMessage("module.manager.moduleList.error.import"));
			return "moduleManager.uploadModule";
		}
		return "moduleManager.uploadModule.close";
	}

	/**
	 * @return the moduleImportForm
	 */
	@Out(scope = ScopeType.SESSION)
	public ModuleImportForm getModuleImportForm() {
		return moduleImportForm;
	}

	/**
	 * @param form
	 *            the moduleImportForm to set
	 */
	@In(scope = ScopeType.SESSION, create = true)
	public void setModuleImportForm(ModuleImportForm form) {
		this.moduleImportForm = form;
	}

	/**
	 * Setting a key makes the next doUpload register it, even when the uploaded file is not plain
	 * text.
	 */
	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

}
