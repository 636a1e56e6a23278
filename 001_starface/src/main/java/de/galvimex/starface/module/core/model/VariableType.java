/*
 * Enumerates the kinds of variable, each backed by one IDataType instance. Casting, literal lists,
 * default init values and cast compatibility are all handed to that instance. getType maps a
 * runtime class to a constant by scanning values() in declaration order and taking the first data
 * type that lists the class, so the order of the constants matters. Variable reads
 * getPossibleValues and getType to set up its allowed values and its default value.
 */
package de.galvimex.starface.module.core.model;

import de.galvimex.starface.module.core.model.dataType.AsteriskSoundFileType;
import de.galvimex.starface.module.core.model.dataType.BooleanType;
import de.galvimex.starface.module.core.model.dataType.CallChannelType;
import de.galvimex.starface.module.core.model.dataType.ChatConnectionType;
import de.galvimex.starface.module.core.model.dataType.DateTimeType;
import de.galvimex.starface.module.core.model.dataType.DbConnectionType;
import de.galvimex.starface.module.core.model.dataType.FileType;
import de.galvimex.starface.module.core.model.dataType.HttpEntityType;
import de.galvimex.starface.module.core.model.dataType.IDataType;
import de.galvimex.starface.module.core.model.dataType.InputStreamType;
import de.galvimex.starface.module.core.model.dataType.ListType;
import de.galvimex.starface.module.core.model.dataType.MapType;
import de.galvimex.starface.module.core.model.dataType.NumberType;
import de.galvimex.starface.module.core.model.dataType.ObjectType;
import de.galvimex.starface.module.core.model.dataType.OutputStreamType;
import de.galvimex.starface.module.core.model.dataType.PhoneDeviceType;
import de.galvimex.starface.module.core.model.dataType.ShellScriptFileType;
import de.galvimex.starface.module.core.model.dataType.SnomSoundFileType;
import de.galvimex.starface.module.core.model.dataType.StarfaceAccountType;
import de.galvimex.starface.module.core.model.dataType.StarfaceGroupType;
import de.galvimex.starface.module.core.model.dataType.StarfaceUserType;
import de.galvimex.starface.module.core.model.dataType.StringType;
import de.galvimex.starface.module.core.model.dataType.TimerType;
import de.galvimex.starface.module.core.model.dataType.TiptelSoundFileType;
import de.galvimex.starface.module.core.model.dataType.UciCallType;
import de.galvimex.starface.module.core.model.dataType.UndefinedType;

import java.util.Arrays;
import java.util.Collection;

public enum VariableType {
    // Note: DO maintain order from the most restrictive to more general types!
    // The first accepting type for a certain value is selected as default.
    UNDEFINED(new UndefinedType()),
    NUMBER(new NumberType()),
    STRING(new StringType()),
    BOOLEAN(new BooleanType()),
    LIST(new ListType()),
    MAP(new MapType()),

    FILE_RESOURCE(new FileType()),
    ASTERISK_SOUND_FILE(new AsteriskSoundFileType()),
    SNOM_SOUND_FILE(new SnomSoundFileType()),
    TIPTEL_SOUND_FILE(new TiptelSoundFileType()),
    TIMER_SETTINGS(new TimerType()),

    INPUT_STREAM(new InputStreamType()),
    OUTPUT_STREAM(new OutputStreamType()),
    STARFACE_ACCOUNT(new StarfaceAccountType()),
    STARFACE_USER(new StarfaceUserType()),
    STARFACE_GROUP(new StarfaceGroupType()),
    DATE_TIME(new DateTimeType()),
    DB_CONNECTION(new DbConnectionType()),
    PHONE_DEVICE(new PhoneDeviceType()),
    CALL_CHANNEL(new CallChannelType()),
    HTTP_ENTITY(new HttpEntityType()),
    SHELL_SCRIPT_FILE(new ShellScriptFileType()),
    OBJECT(new ObjectType()),
    CHAT_CONNECTION(new ChatConnectionType()),
    UCI_CALL(new UciCallType());

    /**
     * Exposes the boolean literal strings from BooleanType so that callers need not reach into the
     * data type.
     */
    public static final String BOOLEAN_FALSE = BooleanType.Literals.FALSE.getValue();
    public static final String BOOLEAN_TRUE = BooleanType.Literals.TRUE.getValue();

    private final IDataType dataType;

    VariableType(IDataType type) {
        this.dataType = type;
    }


    /**
     * Object.class is checked before the scan, and any enum class maps to STRING. Otherwise the
     * first constant whose runtime classes contain the class wins, falling back to OBJECT. If a
     * class were listed by both NUMBER and STRING, NUMBER would win because it is declared first.
     * A null class throws a NullPointerException.
     */
    public static VariableType getType(Class<?> varClazz) {
        if (varClazz.equals(Object.class)) {
            return OBJECT;
        } else if (Enum.class.isAssignableFrom(varClazz)) {
            return STRING;
        }
        return Arrays.stream(VariableType.values())
                .filter(type -> type.dataType != null)
                .filter(type -> type.dataType.getRuntimeClasses().contains(varClazz))
                .findFirst().orElse(OBJECT);
    }

    public Object cast(Object input) {
        return dataType.cast(input);
    }

    /**
     * Values may be given directly only if the data type supplies a non-null initial value.
     */
    public boolean getValueByValueAllowed() {
        return dataType != null && dataType.getValueByValueInitValue() != null;
    }

    public String getName() {
        return name();
    }

    public String getValueByValueInitValue() {
        // Without a data type the result is an empty string, not null.
        if (dataType == null) {
            return "";
        }
        return dataType.getValueByValueInitValue();
    }

    public static boolean isAssignmentAllowed(VariableType from, VariableType to, boolean strict) {
        // Any missing type or data type gives false. Otherwise the answer comes from the source
        // data type's isCastAllowed with the target data type; the strict flag is not read.
        if (from == null || to == null || from.dataType == null || to.dataType == null) {
            return false;
        }
        return from.dataType.isCastAllowed(to.dataType);
    }

    public Collection<String> getPossibleValues() {
        // Returns null rather than an empty collection when the type has no literals, which
        // Variable's constructor relies on to fall back to an empty list. Otherwise it returns the
        // values view of the literal map.
        if (dataType.getLiterals().isEmpty()) {
            return null;
        }
        return dataType.getLiterals().values();
    }

    public IDataType getDataType() {
        return dataType;
    }


    public boolean isResourceType() {
        // Five constants count as resource types, all of them file-backed; TIMER_SETTINGS is not
        // among them.
        return this == VariableType.ASTERISK_SOUND_FILE
                || this == VariableType.SNOM_SOUND_FILE
                || this == VariableType.FILE_RESOURCE
                || this == VariableType.TIPTEL_SOUND_FILE
                || this == VariableType.SHELL_SCRIPT_FILE;
    }
}
