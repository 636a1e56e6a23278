// Stand-in for the PBX core: a licence of the system, with the licences it contains.
package de.starface.license.manager.ws.beans.license;

import java.util.List;

public class License {

    private final String type;
    private final String foreignLicenseKey;
    private final String productName;
    private final List<License> children;
    private final String licenseKey;
    private final boolean revoked;

    public License(String type, String foreignLicenseKey, String productName, List<License> children, String licenseKey, boolean revoked) {
        this.type = type;
        this.foreignLicenseKey = foreignLicenseKey;
        this.productName = productName;
        this.children = children;
        this.licenseKey = licenseKey;
        this.revoked = revoked;
    }

    public String getType() {
        return type;
    }

    /**
     * @return for a module licence, the id of the module
     */
    public String getForeignLicenseKey() {
        return foreignLicenseKey;
    }

    public String getProductName() {
        return productName;
    }

    public List<License> getChildren() {
        return children;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public boolean getRevoked() {
        return revoked;
    }
}
