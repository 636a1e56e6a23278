package de.galvimex.starface.module.designer.resources;

import java.io.File;

/**
 * A file uploaded in the designer, posted as {@code uploadForm.uploadFile}: the file upload
 * interceptor sets the file and its original name.
 */
public class ResourceUploadForm
{
	private File uploadFile;
	private String fileName;

	public File getUploadFile()
	{
		return uploadFile;
	}

	public void setUploadFile(File uploadFile)
	{
		this.uploadFile = uploadFile;
	}

	/**
	 * @return the name of the file on the client
	 */
	public String getFileName()
	{
		return fileName;
	}

	public void setUploadFileFileName(String fileName)
	{
		this.fileName = fileName;
	}
}
