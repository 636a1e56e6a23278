/*
 * Handles one file-typed module variable: it takes an uploaded file with its name and content
 * type, and setValues stores it as a FileResource of the instance and points the variable at that
 * resource. setUploadFile raises a refresh flag, and setValues does work only while that flag is
 * set, clearing it first. Sound types are converted through SoundConverter before storing; other
 * types keep a temporary copy of the upload as a binary resource. Failures come back as a single
 * ConfigurationProblem rather than as an exception.
 */
package de.galvimex.starface.module.manager.instanceConfig.config;

import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.core.model.resource.FileType;
import de.galvimex.starface.util.SoundConverter;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.SerializationUtils;

public class FileConfig extends VariableValueConfig {

    private static final long serialVersionUID = -4129788635665816451L;
    
    private File uploadFile;
    private String fileName;
    private String oldFileName;
    private String contentType;
    /**
     * Set by setUploadFile and cleared at the start of setValues, so each upload is handled by at
     * most one setValues call.
     */
    private boolean refreshFile;
    
    public FileConfig(final Variable variable) {
        super(variable);
    }

    public File getUploadFile() {
        return uploadFile;
    }

    public void setUploadFile(File uploadFile) {
        this.uploadFile = uploadFile;
        // Even a null file raises the flag; setValues then reports the noFile problem.
        this.refreshFile = true;
    }
    
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getOldFileName() {
        return oldFileName;
    }

    public void setOldFileName(String oldFileName) {
        this.oldFileName = oldFileName;
    }
    
    /**
     * Writes the same field as setContentType, so both property names share one value.
     */
    public void setUploadFileContentType(String contentType) {
        this.contentType = contentType;
    }
    
    /**
     * Builds the accept list for the upload field from the variable type, mixing MIME types and
     * extensions; any type not listed gets an empty string.
     */
    public String getUploadFileContentTypes() {
        String contentTypes = "";
        switch (getVariable().getType()) {
            case ASTERISK_SOUND_FILE:
                contentTypes = "audio/x-wav,.wav,audio/GSM,.gsm,audio/x-sln,.sln,audio/x-sln16,.sln16";
                break;
            case SNOM_SOUND_FILE:
            case TIPTEL_SOUND_FILE:
                contentTypes = "audio/x-wav,.wav";
                break;
            case SHELL_SCRIPT_FILE:
                contentTypes = ".sfsc";
                break;
        }
        return contentTypes;
    }

    /**
     * Writes the same field as setFileName.
     */
    public void setUploadFileFileName(String fileName) {
        this.fileName = fileName;
    }
    
    @Override
    public List<ConfigurationProblem> setValues(final ModuleInstance instance, final ModuleRegistry registry) {
        // save file
        SoundConverter converter = new SoundConverter();
        File file = this.getUploadFile();
        String name = this.getFileName();
        // is there is a new file to upload?
        if (this.refreshFile) {
            // Cleared before any check, so a failed upload is not retried until setUploadFile is
            // called again.
            this.refreshFile = false;
            // is there a file?
            if (file == null || file.length() <= 0) {
                ConfigurationProblem problem = new ConfigurationProblem();
                problem.setErrorMessage("module.manager.instanceConfig.error.saveFile.noFile");
                problem.setPropertyName(this.getBeanName() + ".uploadFile");
                return Collections.singletonList(problem);
            } else {
                // copy file
                File tempCopy = null;
                try {
                    // Example: name "ring.wav" gives base "ring" and suffix "wav", so the temp
                    // file is named "ring_tmp", then generated digits, then ".wav".
                    String base = FilenameUtils.getBaseName(name);
                    String suffix = FilenameUtils.getExtension(name);
                    File workingCopy = File.createTempFile(base + "_tmp", "." + suffix);
                    // Keeps the temp file reference separately, because the switch below may
                    // replace workingCopy with a converter result.
                    tempCopy = workingCopy;
                    FileUtils.copyFile(file, workingCopy);
                    FileType type = FileType.BINARY;
                    
                    // Sound types swap the working copy for the converter output and set suffix
                    // and FileType to the converted format. Each converter reads the uploaded file
                    // with its original suffix. Every other type keeps the plain temp copy as
                    // BINARY with the uploaded suffix.
                    switch (getVariable().getType()) {
                        case ASTERISK_SOUND_FILE:
                            workingCopy = converter.convertToSln16(file, suffix);
                            suffix = "sln16";
                            type = FileType.ASTERISK_SOUND;
                            break;
                        case SNOM_SOUND_FILE:
                            workingCopy = converter.convertToWav(file, suffix, SoundConverter.RingToneCompatibility.SNOM);
                            suffix = "wav";
                            type = FileType.SNOM_SOUND; 
                            break;
                        case TIPTEL_SOUND_FILE:
                            workingCopy = converter.convertToWav(file, suffix, SoundConverter.RingToneCompatibility.YEALINK);
                            suffix = "wav";
                            type = FileType.TIPTEL_SOUND; 
                            break;
                    }
                    
                    // Reference comparison: the temp copy is removed only when a converter
                    // produced a different file.
                    if (workingCopy != tempCopy) {
                        FileUtils.deleteQuietly(tempCopy);
                    }
                    
                    // Throwing here sends a missing converter result into the catch below and its
                    // wrongFormat problem.
                    if (workingCopy == null || !workingCopy.exists()) {
                        throw new IllegalStateException("No file to store in instance");
                    }
                    
                    // Resources are looked up by the uploaded file name. A re-upload under the
                    // same name reuses the resource and swaps only its real file; a new name adds
                    // another resource.
                    FileResource resource = instance.getResource(FileResource.class, name);
                    if (resource == null) {
                        resource = new FileResource(name, type, suffix);
                        instance.addResource(resource);
                    }
                    resource.setRealFile(workingCopy);

                    // update the variable
                    this.getVariable().setValue(resource.getId());
                    this.setOldFileName(name);
                } catch (final Exception e) {
                    FileUtils.deleteQuietly(tempCopy);
                    final ConfigurationProblem problem = new ConfigurationProblem();
                    problem.setErrorMessage("module.manager.instanceConfig.error.saveFile.wrongFormat");
                    problem.setMoreMessage(this.getFileName());
                    problem.setPropertyName(this.getBeanName() + ".uploadFile");
                    return Collections.singletonList(problem);
                }
            }
        }
        
        // Also returned when no new upload is pending, leaving the variable unchanged.
        return Collections.emptyList();
    }
    
    @Override
    public FileConfig clone() {
        // Serialization copy. refreshFile and uploadFile are carried over, while the transient
        // variable in VariableValueConfig comes back null.
        return SerializationUtils.clone(this);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (contentType == null ? 0 : contentType.hashCode());
        result = prime * result + (fileName == null ? 0 : fileName.hashCode());
        result = prime * result + (oldFileName == null ? 0 : oldFileName.hashCode());
        result = prime * result + (uploadFile == null ? 0 : uploadFile.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // super.equals covers null, the class check and variableId, so obj is non-null past this
        // point.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FileConfig other = (FileConfig) obj;
        if (contentType == null) {
            if (other.contentType != null) {
                return false;
            }
        } else if (!contentType.equals(other.contentType)) {
            return false;
        }
        if (fileName == null) {
            if (other.fileName != null) {
                return false;
            }
        } else if (!fileName.equals(other.fileName)) {
            return false;
        }
        if (oldFileName == null) {
            if (other.oldFileName != null) {
                return false;
            }
        } else if (!oldFileName.equals(other.oldFileName)) {
            return false;
        }
        if (uploadFile == null) {
            if (other.uploadFile != null) {
                return false;
            }
        } else if (!uploadFile.equals(other.uploadFile)) {
            return false;
        }
        return true;
    }
}
