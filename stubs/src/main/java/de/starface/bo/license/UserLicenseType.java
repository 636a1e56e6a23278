// Stand-in for the PBX core: the licence type of a user account, stored by its type string in account.licensetype.
package de.starface.bo.license;

public enum UserLicenseType {
    NONE,
    USER,
    USERLIGHT;

    public String getType() {
        return name();
    }

    /**
     * Null or an unknown type string gives NONE.
     */
    public static UserLicenseType get(String type) {
        for (UserLicenseType licenseType : values()) {
            if (licenseType.getType().equals(type)) {
                return licenseType;
            }
        }
        return NONE;
    }
}
