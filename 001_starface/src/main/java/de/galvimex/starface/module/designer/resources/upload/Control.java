/*
 * Takes a file uploaded through the module designer's resource popup and either adds it to the
 * project as a new FileResource or swaps it in as the content of the resource being edited. The
 * resources form is injected from the conversation scope, and its upload form is cached at the
 * same moment, so the setter must run before either action method. Both actions move the uploaded
 * temporary file to a randomly named file in the temp directory and register that file with the
 * file system component's cleaning tracker. Errors stay on the upload view; success returns
 * whatever validateModule gives for the close result.
 */
package de.galvimex.starface.module.designer.resources.upload;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.filesystem.FileSystemComponent;
import de.galvimex.commons.util.FileUtil;
import de.galvimex.starface.helpers.FileUtils;
import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.core.model.resource.FileType;
import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.starface.module.designer.resources.ResourceUploadForm;
import de.galvimex.starface.module.designer.resources.ResourcesForm;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionMessage;

public class Control extends ModuleDesignerBijectionBase
{
	private static Logger log = LogManager.getLogger(Control.class);

	/**
	 * Conversation-scoped form holding the resource list, the selection and the popup flag; set
	 * only through setResourcesForm.
	 */
	private ResourcesForm resourcesForm;
	/**
	 * Taken from resourcesForm when it is injected, so it always belongs to the current
	 * resourcesForm.
	 */
	private ResourceUploadForm uploadForm;

	private String resourceId;

	public String getResourceId()
	{
		return resourceId;
	}

	public void setResourceId(String resourceId)
	{
		this.resourceId = resourceId;
	}

	/**
	 * The default action always creates a new resource; updates need the updateResource method to
	 * be invoked explicitly.
	 */
	public String execute()
	{
		return createNewResource();
	}


	// ============== getter & setter ==============

	@In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.resources", nested = true)
	public void setResourcesForm(ResourcesForm resourcesForm)
	{
		this.resourcesForm = resourcesForm;
		this.uploadForm = resourcesForm.getUploadForm();
	}

	/**
	 * @return the resourcesForm
	 */
	public ResourcesForm getResourcesForm()
	{
		return resourcesForm;
	}


	// ============== action methods ==============

	public String createNewResource()
	{
		Validate.notNull(resourcesForm, "guiConfigForm=null");
		Validate.notNull(module, "module=null");

		// The popup flag is cleared before any check, so it stays cleared even when an error
		// result is returned below.
		resourcesForm.setOpenUploadPopup(false);

		String theResourceName = uploadForm.getFileName();
		File theResourceFile = uploadForm.getUploadFile();

		// File.length() is 0 for an empty or missing file, so both cases, like a null upload, get
		// the zero-byte error.
		if (theResourceFile == null || theResourceFile.length() < 1)
		{
			saveError("moduleDesigner.resources.resource.resourceFile",
					new ActionMessage("jsp.module.upload.failed.0bytes", "resourceFile"));
			return "moduleDesigner.resources.resource.upload";
		}
		else
		{
			try
			{
				FileResource newResource;
				// The match ignores case, so "start.SFSC" becomes a SHELL_SCRIPT resource and
				// "logo.png" becomes BINARY.
				boolean isShellScript = StringUtils.endsWithIgnoreCase(theResourceName, ".sfsc");
				if (isShellScript)
				{
					newResource = new FileResource(theResourceName, FileType.SHELL_SCRIPT, FilenameUtils.getExtension(theResourceName));
				}
				else
				{
					newResource = new FileResource(theResourceName, FileType.BINARY, FilenameUtils.getExtension(theResourceName));
				}

			// A random UUID name keeps two uploads with the same original name apart, while the
			// extension stays that of the resource, e.g. "<uuid>.sfsc".
			File file = new File(FileUtils.getTempDir(), UUID.randomUUID().toString() + "." + newResource.getRealFileExtension());

				file.getParentFile().mkdirs();

				FileUtil.move(theResourceFile, file);
				// Only shell scripts get the execute flag, after the move, because the flag is set
				// on the destination file.
				if (isShellScript)
					FileUtil.setExecuteFlagOnFile(file, true);

				newResource.setRealFile(file);

				// Tracked by absolute path with the File object itself passed as the second
				// argument.
				StarfaceComponentProvider.getInstance().fetch(FileSystemComponent.class).getFileCleaningTracker().track(file.getAbsolutePath(), file);

				moduleDesignerForm.getProject().getObject().addResource(newResource);

				resourcesForm.selectResource(newResource);
				// The designer form is rebuilt from the project so the new resource shows in the
				// other designer views.
				moduleDesignerForm.init(moduleDesignerForm.getProject(), moduleRegistry);
				log.debug("Creating Resource " + newResource.getName());

				return validateModule("moduleDesigner.resources.resource.upload.close");
			}
		catch (Exception e)
		{
			log.warn("Adding resource failed: " + e);
			saveError("moduleDesigner.resources.resource.resourceFile",
			          new ActionMessage("jsp.module.upload.failed", "resourceFile"));
			return "moduleDesigner.resources.resource.upload";
		}
		}
	}

	/**
	 * Replaces the file content of the resource currently being edited; when no resource is being
	 * edited, nothing changes and the close result is validated directly.
	 */
	public String updateResource()
	{
		Validate.notNull(resourcesForm, "guiConfigForm=null");
		Validate.notNull(module, "module=null");

		FileResource resourceToUpdate = resourcesForm.getResource().getEdit().getResource();

	if (resourceToUpdate != null)
		{
			log.trace("updating resource: " + resourceToUpdate.getName());
			resourcesForm.setOpenUploadPopup(false);

			File uploadedFileTemp = uploadForm.getUploadFile();

			if (uploadedFileTemp == null || uploadedFileTemp.length() < 1)
			{
				saveError("moduleDesigner.resources.resource.resourceFile",
				          new ActionMessage("jsp.module.upload.failed.0bytes", "resourceFile"));
				return "moduleDesigner.resources.resource.upload";
			}
			else
			{
				// The extension must match only when the existing resource is a wav: wav to mp3 is
				// rejected, png to jpg is allowed.
				if (!StringUtils.equalsIgnoreCase(resourceToUpdate.getRealFileExtension(), FilenameUtils.getExtension(uploadForm.getFileName()))
						&& StringUtils.equalsIgnoreCase(resourceToUpdate.getRealFileExtension(), "wav"))
				{
					saveError("moduleDesigner.resources.resource.resourceFile",
							new ActionMessage("Please choose only Resources with extension: " + resourceToUpdate.getRealFileExtension(), false));
					return "moduleDesigner.resources.resource.upload";
				}
				// This name uses the uploaded file's extension, not the existing resource's, so a
				// png resource updated with a jpg is stored as "<uuid>.jpg".
				File uploadedFile = new File(FileUtils.getTempDir(), UUID.randomUUID().toString() + "." + FilenameUtils.getExtension(uploadForm.getFileName()));

				uploadedFile.getParentFile().mkdirs();

				try
				{
					FileUtil.move(uploadedFileTemp, uploadedFile);
					// The execute flag needs both a shell-script resource and an uploaded name
					// ending in .sfsc.
					if(resourceToUpdate.getType() == FileType.SHELL_SCRIPT && StringUtils.endsWithIgnoreCase(uploadForm.getFileName(), ".sfsc"))
						FileUtil.setExecuteFlagOnFile(uploadedFile, true);

				}
				catch (IOException e)
				{
					log.warn("Adding resource failed!");
					saveError("moduleDesigner.resources.resource.resourceFile",
					          new ActionMessage("jsp.module.upload.failed", "resourceFile"));
					return "moduleDesigner.resources.resource.upload";
				}

				componentProvider().fetch(FileSystemComponent.class).getFileCleaningTracker().track(uploadedFile.getAbsolutePath(), uploadedFile);

				// The replacement keeps the existing resource's type but takes the new name and
				// extension; updateResource then decides whether to accept it.
				FileResource newResource = new FileResource(uploadForm.getFileName(), resourceToUpdate.getType(),
						FilenameUtils.getExtension(uploadForm.getFileName()));
				newResource.setRealFile(uploadedFile);

				if (resourceToUpdate.updateResource(newResource))
				{
					log.debug("Updating Resource " + resourceToUpdate.getName());
					// The edit form is re-initialised from the updated resource so it shows the
					// new name and file.
					resourcesForm.getResource().init(resourceToUpdate);

					moduleDesignerForm.init(moduleDesignerForm.getProject(), moduleRegistry);
				}
				else
				{
					log.warn("Adding resource failed!");
					saveError("moduleDesigner.resources.resource.resourceFile",
							new ActionMessage("jsp.module.upload.failed", "resourceFile"));
					return "moduleDesigner.resources.resource.upload";
				}
			}
		}

		return validateModule("moduleDesigner.resources.resource.upload.close");
	}
}
