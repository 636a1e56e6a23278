package de.galvimex.starface.module.manager;

/**
 * Base for actions that serve a download. The key and file name start non-null, so getters return
 * a value even before the setters run.
 */
public abstract class AbstractDownloadControl extends AbstractModuleManagerControl
{
    private String downloadKey = "";
    private String fileName = "some.file";

    /**
     * @return the downloadKey
     */
    public final String getDownloadKey()
    {
        return downloadKey;
    }

    /**
     * @param downloadKey
     *            the downloadKey to set
     */
    public final void setDownloadKey(String downloadKey)
    {
        this.downloadKey = downloadKey;
    }

    /**
     * @return the fileName
     */
    public final String getFileName()
    {
        return fileName;
    }

    /**
     * @param fileName
     *            the fileName to set
     */
    public final void setFileName(String fileName)
    {
        this.fileName = fileName;
    }
}
