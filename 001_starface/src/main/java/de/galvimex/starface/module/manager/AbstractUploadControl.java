package de.galvimex.starface.module.manager;

import java.io.File;

/**
 * Base for actions that take an uploaded file, posted as {@code uploadFile}; the file upload
 * interceptor sets the file and its content type.
 */
public abstract class AbstractUploadControl extends AbstractModuleManagerControl
{
    private File uploadFile;
    private String contentType;

    public File getUploadFile()
    {
        return uploadFile;
    }

    public void setUploadFile(File uploadFile)
    {
        this.uploadFile = uploadFile;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setUploadFileContentType(String contentType)
    {
        this.contentType = contentType;
    }
}
