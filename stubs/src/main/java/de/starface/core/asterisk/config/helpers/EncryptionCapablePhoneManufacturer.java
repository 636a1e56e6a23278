// Stand-in for the PBX core: the phone makers whose phones can encrypt calls; the upper-cased name is the "manufacturer" of a phone type.
package de.starface.core.asterisk.config.helpers;

public enum EncryptionCapablePhoneManufacturer {
}
