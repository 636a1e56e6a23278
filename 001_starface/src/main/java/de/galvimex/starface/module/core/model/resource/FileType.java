/*
 * Lists the file kinds a FileResource can have, pairing each with a resource key and the
 * VariableType its variables carry; FileResource.convertTo can produce only the three sound kinds.
 */
package de.galvimex.starface.module.core.model.resource;

import de.galvimex.starface.module.core.model.VariableType;

import java.util.Arrays;

public enum FileType {
    BINARY("BINARY", VariableType.FILE_RESOURCE),
    ASTERISK_SOUND("de.galvimex.starface.module.core.variable.asteriskSoundFile", VariableType.ASTERISK_SOUND_FILE),
    SNOM_SOUND("de.galvimex.starface.module.core.variable.snomSoundFile", VariableType.SNOM_SOUND_FILE),
    TIPTEL_SOUND("de.galvimex.starface.module.core.variable.yealinkSoundFile", VariableType.TIPTEL_SOUND_FILE),
    SHELL_SCRIPT("de.galvimex.starface.module.core.variable.shellScriptFile", VariableType.SHELL_SCRIPT_FILE);

    private final String resourceKey;
    private final VariableType variableType;

    FileType(String res, VariableType type) {
        this.resourceKey = res;
        this.variableType = type;
    }

    public String getResourceKey() {
        return resourceKey;
    }

    public String getName() {
        return name();
    }

    public VariableType getVariableType() {
        return variableType;
    }

    /**
     * Reverse lookup from a variable type, giving null for null or an unmatched type; the five
     * constants carry five different variable types, so at most one matches.
     */
    public static FileType getFileType(VariableType varType) {
        if (varType != null) {
            return Arrays.stream(values()).filter(t -> t.getVariableType() == varType).findFirst().orElse(null);
        }
        return null;
    }

}
