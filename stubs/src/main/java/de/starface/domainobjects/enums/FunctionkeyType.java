// Stand-in for the PBX core: the type of a phone function key, with the message keys shown for a key in trouble.
package de.starface.domainobjects.enums;

public enum FunctionkeyType {
    ACCOUNTFK,
    QUICKDIALFK;

    public String getErrorKey() {
        return "functionkey." + name().toLowerCase() + ".error";
    }

    public String getWarningKey() {
        return "functionkey." + name().toLowerCase() + ".warning";
    }
}
