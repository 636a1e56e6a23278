/*
 * Models a file resource as a small tree that JAXB maps to a "file" XML element: a root node owns
 * language variants and encoding variants, and each language variant owns its own encoding
 * variants. Nearly every public operation called on a variant first climbs to the root through
 * parentResource, so the root is where variants are added, searched, converted, synchronized and
 * committed. Encoding variants are made by converting the owner's real file through
 * SoundConverter, and files are moved into the resource directory by commitResource. A node's id
 * plus realFileExtension names its file on disk, and swapping content between nodes leaves ids,
 * types and locales in place.
 */
package de.galvimex.starface.module.core.model.resource;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.config.ConfigComponent;
import de.starface.core.component.filesystem.FileSystemComponent;
import de.galvimex.commons.util.FileUtil;
import de.galvimex.starface.module.core.model.AccessMode;
import de.galvimex.starface.module.core.model.ModuleException;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.util.SoundConverter;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@XmlRootElement(name = "file")
public class FileResource extends Resource {
    /**
     * Position of a node in the tree: PARENT is the root, LANGUAGE is a direct child of the root,
     * and ENCODING hangs under the root or under a language variant.
     */
    private enum FileResourceType {PARENT, LANGUAGE, ENCODING}
    private FileResourceType hierarchyType = FileResourceType.PARENT;
    /**
     * Owner of this node, set by makeMyEncodingChild and makeMyLanguageChild and followed by every
     * method that delegates to the root.
     */
    private FileResource parentResource;
    private FileType type = FileType.BINARY;
    /**
     * Extension without the dot, appended by getRealFileName; empty by default, so the file name
     * is then the bare id.
     */
    private String realFileExtension = "";
    private File realFile;
    /**
     * Locale.ROOT marks the language-neutral default; encoding children copy their owner's locale.
     */
    private Locale locale = Locale.ROOT;
    private List<FileResource> encodingVariants = new ArrayList<>();
    private List<FileResource> languageVariants = new ArrayList<>();
    private static final long serialVersionUID = 1L;
    private static final Logger log = LogManager.getLogger(FileResource.class);

    public FileResource() {
    }

    public FileResource(String name, FileType type, String realFileExtension) {
        super(name);
        this.type = type;
        this.realFileExtension = realFileExtension;
    }

    @XmlAttribute
    public FileType getType() {
        return type;
    }

    private void setType(FileType type) {
        this.type = type;
    }

    /**
     * Serialized as the language code only, so Locale.ROOT is written as an empty string, and
     * setLocale then leaves the default ROOT in place when reading.
     */
    @XmlAttribute
    public String getLocale() {
        return locale.getLanguage();
    }

    private void setLocale(String locale) {
        if (locale != null && !locale.isEmpty()) {
            this.locale = Locale.of(locale);
        }
    }

    /**
     * Variables are built only from the root, so every variant yields the same read-only,
     * by-reference variable whose value and id are the root's id and whose type comes from the
     * root's FileType.
     */
    public Variable createVariable() {
        if (this.hierarchyType == FileResourceType.PARENT) {
            Variable var = new Variable();
            var.setType(type.getVariableType());
            var.setValueByReference(true);
            var.setValue(getId());
            var.setAccessRights(EnumSet.of(AccessMode.Read));
            var.setId(getId());
            var.setName(getName());
            return var;
        } else {
            return parentResource.createVariable();
        }
    }

    /**
     * Lookup starts at the root, first picks a language node and then an encoding under it.
     * Example: a ROOT-locale root with a German variant, queried for German, SNOM_SOUND,
     * LANGUAGE_ONLY: the German node is found; if it has no SNOM child the root's encoding
     * children are searched, and if none is SNOM the result is null. typeFallBackStrategy must be
     * non-null whenever the found node's type differs and no child matches, since a switch on null
     * throws NullPointerException.
     */
    public FileResource searchForVariant(Locale variantLocale, boolean fallBackLanguage, FileType variantType, TypeFallBacks typeFallBackStrategy) {
        var parent = this;
        FileResource file = null;
        if (parent.hierarchyType != FileResourceType.PARENT) {
            file = parent.parentResource.searchForVariant(variantLocale, fallBackLanguage, variantType, typeFallBackStrategy);
        } else {
            // A null locale or the root's own locale selects the root; otherwise only an exact
            // Locale.equals match among language variants counts, so a language-only locale does
            // not match one that carries a country.
            if (variantLocale != null && !variantLocale.equals(parent.locale)) {
                for (FileResource languageSpecificResource : parent.languageVariants) {
                    if (variantLocale.equals(languageSpecificResource.locale)) {
                        file = languageSpecificResource;
                        break;
                    }
                }
            } else {
                file = parent;
            }
            // Without fallBackLanguage an unknown locale ends the search with null.
            if (file == null && fallBackLanguage) {
                file = parent;
            }
            // A null variantType accepts the chosen node in whatever type it has.
            if (file != null && variantType != null && file.type != variantType) {
                boolean fileFound = false;
                for (FileResource res : file.encodingVariants) {
                    if (res.type == variantType) {
                        file = res;
                        fileFound = true;
                        break;
                    }
                }
                if (!fileFound) {
                    switch (typeFallBackStrategy) {
                        // ALL_THE_WAY returns the root itself, regardless of its type.
                        case ALL_THE_WAY -> file = parent;
                        case LANGUAGE_ONLY -> {
                            // When the found node is the root, its encoding children were already
                            // searched above, so the result becomes null.
                            if (file.hierarchyType != FileResourceType.PARENT) {
                                for (FileResource res : parent.encodingVariants) {
                                    if (res.type == variantType) {
                                        file = res;
                                        fileFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!fileFound) {
                                file = null;
                            }
                        }
                        case LANGUAGE_THEN_TYPE -> {
                            // If the root has no matching encoding either, file stays the language
                            // variant in its own type.
                            if (file.hierarchyType != FileResourceType.PARENT) {
                                for (FileResource res : parent.encodingVariants) {
                                    if (res.type == variantType) {
                                        file = res;
                                        break;
                                    }
                                }
                            }
                        }
                        // TYPE_ONLY keeps the found node in its own type.
                        case TYPE_ONLY -> {
                        }
                        case DONT_FALLBACK -> {
                            file = null;
                        }
                    }
                }
            }
        }
        return file;
    }

    /**
     * Converts the root's file and every language variant's file to the requested type wherever no
     * encoding child of that type exists yet. Returns false for a null type or at the first failed
     * conversion; conversions attached before that failure stay in place.
     */
    public boolean addSupportForEncoding(FileType type) {
        FileResource parent = this;
        if (parent.hierarchyType != FileResourceType.PARENT) {
            return parent.parentResource.addSupportForEncoding(type);
        } else {
            // is type != null ?
            if (type != null) {
                if (!parent.hasSupportForEncodingIntern(type)) {
                    FileResource converted = parent.convertTo(type);
                    if (converted != null) {
                        parent.makeMyEncodingChild(converted);
                        parent.encodingVariants.add(converted);
                    } else {
                        return false;
                    }
                }
                FileResource converted;
                for (FileResource languageVariant : parent.languageVariants) {
                    converted = null;
                    if (!languageVariant.hasSupportForEncodingIntern(type)) {
                        converted = languageVariant.convertTo(type);
                        if (converted != null) {
                            languageVariant.makeMyEncodingChild(converted);
                            languageVariant.encodingVariants.add(converted);
                        } else {
                            return false;
                        }
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Accepts a variant only if it can be converted to every encoding type the root has; a variant
     * still at Locale.ROOT gets the platform configuration's "lang" property, defaulting to "en".
     * Its own encoding children of other types are kept, and no check against the locales of
     * existing variants is made. Returns false for null or a failed conversion, in which case the
     * variant's encoding children have been cleared.
     */
    public boolean addLanguageVariant(FileResource languageVariant) {
        FileResource parent = this;
        if (parent.hierarchyType == FileResourceType.PARENT) {
            if (languageVariant == null) {
                return false;
            }
            if (languageVariant.locale.equals(Locale.ROOT)) {
                languageVariant.locale = Locale.of(StarfaceComponentProvider.getInstance().fetch(ConfigComponent.class).getConfiguration().getProperty("lang", "en"));
            }
            if (languageVariant.convertToSupportedEncodingsOf(parent)) {
                parent.makeMyLanguageChild(languageVariant);
                return parent.languageVariants.add(languageVariant);
            } else {
                return false;
            }
        } else {
            return parent.parentResource.addLanguageVariant(languageVariant);
        }
    }

    /**
     * Only the three sound types are convertible; BINARY and SHELL_SCRIPT return null, as does any
     * exception thrown by the converter, which is logged. The new node is named after the
     * converted file and takes its extension, but it is not attached: callers make it an encoding
     * child.
     */
    private FileResource convertTo(FileType type) {
        SoundConverter converter = new SoundConverter();
        File sourceFile = realFile;
        String sourceSuffix = getRealFileExtension();
        File convertedFile = null;
        try {
            switch (type) {
                case TIPTEL_SOUND ->
                        convertedFile = converter.convertToWav(sourceFile, sourceSuffix, SoundConverter.RingToneCompatibility.YEALINK);
                case SNOM_SOUND ->
                        convertedFile = converter.convertToWav(sourceFile, sourceSuffix, SoundConverter.RingToneCompatibility.SNOM);
                case ASTERISK_SOUND -> convertedFile = converter.convertToSln16(sourceFile, sourceSuffix);
                default -> {
                    return null;
                }
            }
        } catch (Exception e) {
            log.error("FileResource.convertTo(" + type + "): Cannot convert: " + realFile.getAbsolutePath() + " to " + type + ". Message: " + e.getMessage());
            return null;
        }
        FileResource convertedResource = new FileResource(convertedFile.getName(), type, FilenameUtils.getExtension(convertedFile.getName()));
        convertedResource.realFile = convertedFile;
        // Mark the converted file as temporary
        StarfaceComponentProvider.getInstance().fetch(FileSystemComponent.class).getFileCleaningTracker().track(convertedFile.getAbsolutePath(), convertedFile);
        return convertedResource;
    }

    /**
     * Brings this node's encoding children in line with the carrier's encoding types by converting
     * only what is missing. Example: the carrier has ASTERISK_SOUND and SNOM_SOUND children and
     * this node has SNOM_SOUND, so only ASTERISK_SOUND is converted; children of types the carrier
     * lacks are kept. On a failed conversion all encoding children of this node are cleared,
     * including ones just added, and false is returned.
     */
    private boolean convertToSupportedEncodingsOf(FileResource encodingsCarrierResource) {
        // Initialize compare list.
        List<FileType> encodingsToSupport = new LinkedList<>();
        for (FileResource encodingVariant : encodingsCarrierResource.encodingVariants) {
            encodingsToSupport.add(encodingVariant.type);
        }
        // Remove already supported types.
        for (FileResource languageEncodingVariant : encodingVariants) {
            // LinkedList.remove drops one matching entry for each existing child.
            encodingsToSupport.remove(languageEncodingVariant.type);
        }
        // Convert to the rest, while fetching new resources with the correct data type.
        for (FileType encoding : encodingsToSupport) {
            FileResource newEncodingVariant = convertTo(encoding);
            if (newEncodingVariant != null) {
                makeMyEncodingChild(newEncodingVariant);
                encodingVariants.add(newEncodingVariant);
            } else {
                log.error("FileResource.convertToAlreadySupportedEncodings(" + this + "): Cannot convert: " + realFile.getAbsolutePath() + " to " + encoding);
                encodingVariants.clear();
                return false;
            }
        }
        return true;
    }

    /**
     * Also used to re-parent children after a swap, so it overwrites locale, role and owner
     * unconditionally.
     */
    private void makeMyEncodingChild(FileResource child) {
        child.locale = this.locale;
        child.hierarchyType = FileResourceType.ENCODING;
        child.parentResource = this;
    }

    /**
     * The variant's encoding children keep pointing to the variant itself; only their locale is
     * refreshed so it follows the variant's locale.
     */
    private void makeMyLanguageChild(FileResource languageVariant) {
        for (FileResource fr : languageVariant.encodingVariants) {
            fr.locale = languageVariant.locale;
        }
        languageVariant.hierarchyType = FileResourceType.LANGUAGE;
        languageVariant.parentResource = this;
    }

    /**
     * Only nodes marked LANGUAGE are accepted; the list's equals-based remove reports whether one
     * was removed, and the removed node keeps its role and owner fields.
     */
    public boolean removeLanguageVariant(FileResource languageVariant) {
        if (this.hierarchyType != FileResourceType.PARENT) {
            return this.parentResource.removeLanguageVariant(languageVariant);
        } else {
            if (languageVariant == null || languageVariant.hierarchyType != FileResourceType.LANGUAGE) {
                return false;
            } else {
                return languageVariants.remove(languageVariant);
            }
        }
    }

    /**
     * Removes encoding children of this type from every language variant and from the root; a null
     * type does nothing, and no file on disk is deleted here.
     */
    public void removeSupportForEncoding(FileType type) {
        if (this.hierarchyType != FileResourceType.PARENT) {
            this.parentResource.removeSupportForEncoding(type);
        } else {
            if (type == null) {
                return;
            } else {
                // Search and delete in all languageVariants.
                for (FileResource fr : languageVariants) {
                    fr.removeEncodingVariantIntern(type);
                }
                removeEncodingVariantIntern(type);
            }
        }
    }

    /**
     * Removes every matching child, not only the first, through the iterator so the list is not
     * changed under a for-each loop.
     */
    private void removeEncodingVariantIntern(FileType type) {
        Iterator<FileResource> iterator = encodingVariants.iterator();
        FileResource fr;
        while (iterator.hasNext()) {
            fr = iterator.next();
            if (fr.type == type) {
                iterator.remove();
            }
        }
    }

    /**
     * Rebinds every node to the file named by getRealFileName inside resDir and drops descriptors
     * whose files are missing. availableFiles is keyed by absolute path and is consumed: each
     * matched file is removed, so afterwards the map holds only files no node references. If the
     * root's own file is missing, false is returned and no variant is checked or removed.
     */
    public boolean synchronizeWithFileSystem(File resDir, Map<String, File> availableFiles) {
        if (hierarchyType != FileResourceType.PARENT) {
            return parentResource.synchronizeWithFileSystem(resDir, availableFiles);
        }
        if (resDir == null || availableFiles == null) {
            return false;
        }
        if (checkAndSetReferencedFile(resDir, availableFiles)) {
            // Encoding and language variants whose files are missing are removed
            Iterator<FileResource> eIterator = encodingVariants.iterator();
            while (eIterator.hasNext()) {
                FileResource encodingVariant = eIterator.next();
                if (!encodingVariant.checkAndSetReferencedFile(resDir, availableFiles)) {
                    log.warn("Delete orphaned encodingVariant descriptor: " + encodingVariant.getName());
                    eIterator.remove();
                }
            }
            // A language variant whose file is missing is dropped together with its encoding
            // children, which are then neither checked nor removed from availableFiles.
            Iterator<FileResource> lIterator = languageVariants.iterator();
            while (lIterator.hasNext()) {
                FileResource languageVariant = lIterator.next();
                if (!languageVariant.checkAndSetReferencedFile(resDir, availableFiles)) {
                    log.warn("Delete orphaned languageVariant descriptor: " + languageVariant.getName());
                    lIterator.remove();
                } else {
                    // Encoding variants of language variants
                    eIterator = languageVariant.encodingVariants.iterator();
                    while (eIterator.hasNext()) {
                        FileResource encodingVariant = eIterator.next();
                        if (!encodingVariant.checkAndSetReferencedFile(resDir, availableFiles)) {
                            log.warn("Delete orphaned encodingVariant descriptor: " + encodingVariant.getName());
                            eIterator.remove();
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * This method checks if the file of this resource exists in the given folder.
     * <p>
     * If it exists, it is linked to the resource and removed from the available files.
     *
     * @return true if the file was found, otherwise false.
     */
    private boolean checkAndSetReferencedFile(File resDir, Map<String, File> availableFiles) {
        File file = new File(resDir, getRealFileName());
        if (!file.isFile() || !file.exists()) {
            return false;
        } else {
            this.realFile = file;
            // The removed key is the absolute path, so callers must key availableFiles the same
            // way.
            availableFiles.remove(file.getAbsolutePath());
            return true;
        }
    }

    /**
     * Moves files into resDir in the order root, root encodings, then each language variant
     * followed by its encodings. A ModuleException from one move stops the rest, and moves already
     * done stay in place.
     */
    public void commitResource(File resDir) throws ModuleException {
        if (hierarchyType != FileResourceType.PARENT) {
            parentResource.commitResource(resDir);
        } else {
            commitResourceInternal(resDir);
            for (FileResource encodingVariant : encodingVariants) {
                encodingVariant.commitResourceInternal(resDir);
            }
            for (FileResource langVar : languageVariants) {
                langVar.commitResourceInternal(resDir);
                for (FileResource encodingVariant : langVar.encodingVariants) {
                    encodingVariant.commitResourceInternal(resDir);
                }
            }
        }
    }

    /**
     * Nodes without a real file, or whose file already sits at resDir plus getRealFileName, are
     * left untouched; realFile is updated only after a successful move.
     */
    private void commitResourceInternal(File resDir) throws ModuleException {
        File source = realFile;
        File file = new File(resDir, getRealFileName());
        if (source != null && !file.getAbsolutePath().equals(source.getAbsolutePath())) {
            try {
                FileUtil.move(source, file);
                realFile = file;
            } catch (IOException e) {
                throw new ModuleException("Renaming failed '" + source.getAbsolutePath() + "' to '" + file.getAbsolutePath() + "'");
            }
        }
    }

    /**
     * True only when the root and every language variant have an encoding child of the type; the
     * nodes' own types are not counted, so a root of type ASTERISK_SOUND without an ASTERISK_SOUND
     * child yields false.
     */
    public boolean hasSupportForEncoding(FileType type) {
        FileResource parent = this;
        if (parent.hierarchyType != FileResourceType.PARENT) {
            return parent.parentResource.hasSupportForEncoding(type);
        } else {
            if (type == null) {
                return false;
            }
            if (!parent.hasSupportForEncodingIntern(type)) {
                return false;
            }
            for (FileResource languageVariant : parent.languageVariants) {
                if (!languageVariant.hasSupportForEncodingIntern(type)) {
                    return false;
                }
            }
            return true;
        }
    }

    private boolean hasSupportForEncodingIntern(FileType type) {
        return encodingVariants.stream().anyMatch(encodingVariant -> encodingVariant.type == type);
    }

    /**
     * Only language variants can be relabelled: calls on the root, with null or with Locale.ROOT
     * return false, and an encoding child forwards to its owner, which returns false when that
     * owner is the root. The new locale is copied to the variant's encoding children.
     */
    public boolean changeLanguage(Locale locale) {
        if (this.hierarchyType == FileResourceType.PARENT || locale == null || locale.equals(Locale.ROOT)) {
            return false;
        } else {
            if (this.hierarchyType == FileResourceType.ENCODING) {
                return this.parentResource.changeLanguage(locale);
            } else {
                this.locale = locale;
                for (FileResource fr : this.encodingVariants) {
                    fr.locale = locale;
                }
                return true;
            }
        }
    }

    /**
     * Replaces the content of the root or a language variant, while an encoding child forwards to
     * its owner. An encoding node passed in is swapped for its owner, its encoding children are
     * discarded and regenerated for this node's encoding types, and then file, name, extension and
     * encoding children are exchanged, so newResource ends up holding the old content. On
     * conversion failure nothing is exchanged and false is returned.
     */
    public boolean updateResource(FileResource newResource) {
        if (this.hierarchyType == FileResourceType.ENCODING) {
            return parentResource.updateResource(newResource);
        } else {
            if (newResource.hierarchyType == FileResourceType.ENCODING) {
                newResource = newResource.parentResource;
            }
            newResource.encodingVariants.clear();
            if (newResource.convertToSupportedEncodingsOf(this)) {
                this.exchangeContentWith(newResource, true);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Finds the nearest LANGUAGE node at or above this node and swaps its content with the root,
     * so the language file becomes the default and the former default moves into that node, which
     * keeps its locale. Called on the root or on an encoding child of the root, the walk reaches
     * null and nothing happens.
     */
    public void setAsDefault() {
        FileResource newResource = this;
        while (newResource != null && newResource.hierarchyType != FileResourceType.LANGUAGE) {
            newResource = newResource.parentResource;
        }
        if (newResource != null) {
            FileResource oldResource = this;
            while (oldResource.hierarchyType != FileResourceType.PARENT) {
                oldResource = oldResource.parentResource;
            }
            oldResource.exchangeContentWith(newResource, true);
        }

    }

    /**
     * Swaps real file, extension, encoding children and, when exchangeNames is set, names; ids,
     * types, locales and roles stay. Both child lists are then re-parented, which also overwrites
     * each child's locale with its new owner's.
     */
    private void exchangeContentWith(FileResource exchangeResource, @SuppressWarnings("SameParameterValue") boolean exchangeNames) {
        // File
        File tmpFile = realFile;
        realFile = exchangeResource.realFile;
        exchangeResource.realFile = tmpFile;
        // Name
        String tmp = "";
        if (exchangeNames) {
            tmp = getName();
            setName(exchangeResource.getName());
            exchangeResource.setName(tmp);
        }
        //Real File Extension
        tmp = realFileExtension;
        realFileExtension = exchangeResource.realFileExtension;
        exchangeResource.realFileExtension = tmp;
        // Resource Encoding Variants
        List<FileResource> tmpList = encodingVariants;
        encodingVariants = exchangeResource.encodingVariants;
        exchangeResource.encodingVariants = tmpList;
        // Parents must be updated
        for (FileResource rf : encodingVariants) {
            makeMyEncodingChild(rf);
        }
        for (FileResource rf : exchangeResource.encodingVariants) {
            exchangeResource.makeMyEncodingChild(rf);
        }
    }

    /**
     * Example: id "abc" with extension "wav" gives "abc.wav"; a blank extension gives "abc".
     */
    public String getRealFileName() {
        return getId() + (StringUtils.isBlank(realFileExtension) ? "" : ("." + realFileExtension));
    }

    @XmlElement
    public String getRealFileExtension() {
        return realFileExtension;
    }

    private void setRealFileExtension(String realFileExtension) {
        this.realFileExtension = realFileExtension;
    }

    @XmlTransient
    public File getRealFile() {
        return realFile;
    }

    public void setRealFile(File realFile) {
        this.realFile = realFile;
    }

    /**
     * The runtime value is the id, the same value createVariable stores by reference.
     */
    @Override
    public Object getRuntimeValue() {
        return getId();
    }

    @XmlElementWrapper(name = "encodingVariants")
    @XmlElement(name = "file")
    private FileResource[] getEncodingVariants() {
        // null keeps an empty wrapper out of the XML
        if (encodingVariants.isEmpty()) {
            return null;
        }
        return encodingVariants.toArray(new FileResource[0]);
    }

    /**
     * Used when reading XML; each child is attached directly as an encoding child, without
     * conversion.
     */
    private void setEncodingVariants(FileResource[] encodingVariants) {
        if (encodingVariants != null) {
            for (FileResource fr : encodingVariants) {
                this.makeMyEncodingChild(fr);
                this.encodingVariants.add(fr);
            }
        }
    }

    @XmlElementWrapper(name = "languageVariants")
    @XmlElement(name = "file")
    public FileResource[] getLanguageVariants() {
        // null keeps an empty wrapper out of the XML
        if (languageVariants.isEmpty()) {
            return null;
        }
        return languageVariants.toArray(new FileResource[0]);
    }

    /**
     * Each entry goes through addLanguageVariant, so a ROOT locale is replaced by the configured
     * language and the entry is converted to the root's encoding types present at that moment.
     */
    private void setLanguageVariants(FileResource[] languageVariants) {
        if (languageVariants != null) {
            for (FileResource fr : languageVariants) {
                this.addLanguageVariant(fr);
            }
        }
    }

    @Deprecated
    private FileResource[] getVariants() {
        //reads variants as null always, to remove them from file.
        return null;
    }

    @Deprecated
    @XmlElementWrapper(name = "variants")
    @XmlElement(name = "file")
    private void setVariants(FileResource[] variants) {
        // Legacy "variants" elements are read as encoding children, and since getVariants yields
        // null they are written back only under encodingVariants.
        setEncodingVariants(variants);
    }

}
