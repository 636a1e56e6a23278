/*
 * Holds one SIP provider account: provider and account ids, user name, password and custom auth
 * user, host, two custom outbound proxies, transport, encryption, status and edit flags, provider
 * type, NGN provider and account settings, and the SIP user-authentication mode. The auth mode is
 * kept as a SipAccountUserAuth value, which can be set from its name as a string or directly;
 * isCustomUserAuthRequired reads it. equals and hashCode compare fields by value, and nothing is
 * validated when set.
 */
package de.galvimex.starface.persistence.databean.config.line;

import de.galvimex.starface.beans.NGNAccountSettingsBean;
import de.galvimex.starface.beans.NGNProviderSettingsBean;
import de.galvimex.starface.persistence.connector.WireSettingsHandler;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class ProviderBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Package-private, so code in this package may set it directly. equals and hashCode include
     * it, so two beans that differ only in this flag are unequal.
     */
    boolean providerModified;

    private int providerId;

    private int sipaccountId;

    private String userName = "";

    private String userPassword = "";

    /**
     * A plain string kept apart from the enum auth mode below; both take part in equals, but only
     * this one is hashed.
     */
    private String customSipUserAuth = "";

    /**
     * Starts as DEFAULT, and a null or empty string passed to setSipAccountAuthType(String) leaves
     * it there.
     */
    private SipAccountUserAuth sipAccountUserAuthAsEnum = SipAccountUserAuth.DEFAULT;

    private String customOutboundProxy1 = "";
    private String customOutboundProxy2 = "";

    private String status = "";

    private boolean editable;

    private boolean authRequired = true;

    private String host = "";

    /**
     * Defaults to STANDARD, and equals compares it by identity, which is exact for an enum.
     */
    private WireSettingsHandler.ProviderType providerType = WireSettingsHandler.ProviderType.STANDARD;

    /**
     * Both NGN settings beans are created when the ProviderBean is constructed. Their setters
     * replace the reference rather than copying values into the existing objects.
     */
    private NGNProviderSettingsBean ngnProviderSettings = new NGNProviderSettingsBean();

    private NGNAccountSettingsBean ngnAccountSettings = new NGNAccountSettingsBean();

    /**
     * encryption and transport start empty and are compared and hashed like the other strings.
     */
    private String encryption = "";

    private String transport = "";

    /**
     * True only when providerId equals 50; any other id, including the default 0, gives false.
     */
    public boolean isStarfaceConnect() {
        return this.providerId == 50;
    }

    public String getCustomOutboundProxy1() {
        return customOutboundProxy1;
    }

    public void setCustomOutboundProxy1(String customOutboundProxy1) {
        this.customOutboundProxy1 = customOutboundProxy1;
    }

    public String getCustomOutboundProxy2() {
        return customOutboundProxy2;
    }

    public void setCustomOutboundProxy2(String customOutboundProxy2) {
        this.customOutboundProxy2 = customOutboundProxy2;
    }

    /**
     * @return the ngnAccountSettings
     */
    public NGNAccountSettingsBean getNgnAccountSettings() {
        return ngnAccountSettings;
    }

    /**
     * @param ngnAccountSettings
     *            the ngnAccountSettings to set
     */
    public void setNgnAccountSettings(NGNAccountSettingsBean ngnAccountSettings) {
        this.ngnAccountSettings = ngnAccountSettings;
    }

    /**
     * @return the ngnProviderSettings
     */
    public NGNProviderSettingsBean getNgnProviderSettings() {
        return ngnProviderSettings;
    }

    /**
     * @param ngnProviderSettings
     *            the ngnProviderSettings to set
     */
    public void setNgnProviderSettings(NGNProviderSettingsBean ngnProviderSettings) {
        this.ngnProviderSettings = ngnProviderSettings;
    }

    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * @param host
     *            the host to set
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * @return the authRequired
     */
    public boolean isAuthRequired() {
        return authRequired;
    }

    /**
     * @param authRequired
     *            the authRequired to set
     */
    public void setAuthRequired(boolean authRequired) {
        this.authRequired = authRequired;
    }

    /**
     * @return the editable
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * @param editable
     *            the editable to set
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * @return the providerId
     */
    public int getProviderId() {
        return providerId;
    }

    /**
     * @param providerId
     *            the providerId to set
     */
    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName
     *            the userName to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the userPassword
     */
    public String getUserPassword() {
        // Returned as stored. The password also takes part in equals and hashCode.
        return userPassword;
    }

    /**
     * @param userPassword
     *            the userPassword to set
     */
    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    /**
     * equals also checks sipAccountUserAuthAsEnum, which this hash leaves out. Equal beans still
     * hash equal, because every field hashed here is compared there, but beans that differ only in
     * auth mode get the same hash.
     */
    @Override
    public int hashCode() {
        // Folds each field into result as 31 * result + fieldHash, starting from 1. Booleans add
        // 1231 for true and 1237 for false, and null references add 0. For example, with
        // authRequired true the first step gives 31 * 1 + 1231 = 1262, and each later field
        // multiplies that by 31 again, with int overflow wrapping around.
        final int prime = 31;
        int result = 1;
        result = (prime * result) + (this.authRequired ? 1231 : 1237);
        result = (prime * result) + ((this.customSipUserAuth == null) ? 0 : this.customSipUserAuth.hashCode());
        result = (prime * result) + (this.editable ? 1231 : 1237);
        result = (prime * result) + ((this.host == null) ? 0 : this.host.hashCode());
        result = (prime * result) + this.providerId;
        result = (prime * result) + (this.providerModified ? 1231 : 1237);
        result = (prime * result) + ((this.providerType == null) ? 0 : this.providerType.hashCode());
        result = (prime * result) + this.sipaccountId;
        result = (prime * result) + ((this.status == null) ? 0 : this.status.hashCode());
        result = (prime * result) + ((this.userName == null) ? 0 : this.userName.hashCode());
        result = (prime * result) + ((this.ngnProviderSettings == null) ? 0 : this.ngnProviderSettings.hashCode());
        result = (prime * result) + ((this.ngnAccountSettings == null) ? 0 : this.ngnAccountSettings.hashCode());
        result = (prime * result) + ((this.userPassword == null) ? 0 : this.userPassword.hashCode());
        result = (prime * result) + ((this.transport == null) ? 0 : this.transport.hashCode());
        result = (prime * result) + ((this.encryption == null) ? 0 : this.encryption.hashCode());
        result = (prime * result) + ((this.customOutboundProxy1 == null) ? 0 : this.customOutboundProxy1.hashCode());
        result = (prime * result) + ((this.customOutboundProxy2 == null) ? 0 : this.customOutboundProxy2.hashCode());
        return result;
    }

    /**
     * @param obj
     * @return true wenn Objekte gleich sind
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // The same reference is equal at once. After that, null and any other runtime class,
        // subclasses included, are unequal.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ProviderBean other = (ProviderBean) obj;
        // Fields are checked one after another, and the first mismatch returns false. Each string
        // check treats null as equal only to null.
        if (this.authRequired != other.authRequired) {
            return false;
        }
        if (this.customSipUserAuth == null) {
            if (other.customSipUserAuth != null) {
                return false;
            }
        } else if (!this.customSipUserAuth.equals(other.customSipUserAuth)) {
            return false;
        }
        if (this.editable != other.editable) {
            return false;
        }
        if (this.host == null) {
            if (other.host != null) {
                return false;
            }
        } else if (!this.host.equals(other.host)) {
            return false;
        }
        if (this.providerId != other.providerId) {
            return false;
        }
        if (this.providerModified != other.providerModified) {
            return false;
        }
        if (this.providerType != other.providerType) {
            return false;
        }
        if (this.sipaccountId != other.sipaccountId) {
            return false;
        }
        // The NGN settings are compared through their own equals methods, so those classes decide
        // what counts as equal there.
        if (!this.ngnProviderSettings.equals(other.ngnProviderSettings)) {
            return false;
        }
        if (!this.ngnAccountSettings.equals(other.ngnAccountSettings)) {
            return false;
        }
        if (this.transport == null) {
            if (other.transport != null) {
                return false;
            }
        } else if (!this.transport.equals(other.transport)) {
            return false;
        }
        if (this.encryption == null) {
            if (other.encryption != null) {
                return false;
            }
        } else if (!this.encryption.equals(other.encryption)) {
            return false;
        }
        if (this.status == null) {
            if (other.status != null) {
                return false;
            }
        } else if (!this.status.equals(other.status)) {
            return false;
        }
        if (this.userName == null) {
            if (other.userName != null) {
                return false;
            }
        } else if (!this.userName.equals(other.userName)) {
            return false;
        }
        if (this.userPassword == null) {
            if (other.userPassword != null) {
                return false;
            }
        } else if (!this.userPassword.equals(other.userPassword)) {
            return false;
        }
        // The auth mode is compared by identity, as providerType is. The null branch matters only
        // after setSipAccountAuthType(SipAccountUserAuth) was given null.
        if (this.sipAccountUserAuthAsEnum == null) {
            if (other.sipAccountUserAuthAsEnum != null) {
                return false;
            }
        } else if (this.sipAccountUserAuthAsEnum != other.sipAccountUserAuthAsEnum) {
            return false;
        }
        if (this.customOutboundProxy1 == null) {
            if (other.customOutboundProxy1 != null) {
                return false;
            }
        } else if (!this.customOutboundProxy1.equals(other.customOutboundProxy1)) {
            return false;
        }
        if (this.customOutboundProxy2 == null) {
            if (other.customOutboundProxy2 != null) {
                return false;
            }
        } else if (!this.customOutboundProxy2.equals(other.customOutboundProxy2)) {
            return false;
        }
        return true;
    }

    /**
     * @return the sipaccountId
     */
    public int getSipaccountId() {
        return sipaccountId;
    }

    /**
     * @param sipaccountId
     *            the sipaccountId to set
     */
    public void setSipaccountId(int sipaccountId) {
        this.sipaccountId = sipaccountId;
    }

    /**
     * @return the providerModified
     */
    public boolean isProviderModified() {
        return providerModified;
    }

    /**
     * @param providerModified
     *            the providerModified to set
     */
    public void setProviderModified(boolean providerModified) {
        this.providerModified = providerModified;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status
     *            the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the providerType
     */
    public WireSettingsHandler.ProviderType getProviderType() {
        return providerType;
    }

    /**
     * @param providerType
     *            the providerType to set
     */
    public void setProviderType(WireSettingsHandler.ProviderType providerType) {
        this.providerType = providerType;
    }

    /**
     * @return the customSipUserAuth
     */
    public String getCustomSipUserAuth() {
        return customSipUserAuth;
    }

    /**
     * @param customSipUserAuth
     *            the customSipUserAuth to set
     */
    public void setCustomSipUserAuth(String customSipUserAuth) {
        this.customSipUserAuth = customSipUserAuth;
    }

    /**
     * True only for CUSTOM; DEFAULT and USER both give false.
     */
    public boolean isCustomUserAuthRequired() {
        return this.sipAccountUserAuthAsEnum == SipAccountUserAuth.CUSTOM;
    }

    /**
     * Null or empty input is ignored and the current mode is kept. Other text is upper-cased and
     * resolved with Enum.valueOf, so "custom" becomes CUSTOM. A name that matches no constant,
     * such as "none", throws IllegalArgumentException before anything is assigned.
     */
    public void setSipAccountAuthType(String auth) {
        if (StringUtils.isNotEmpty(auth)) {
            this.sipAccountUserAuthAsEnum = SipAccountUserAuth.valueOf(StringUtils.upperCase(auth));
        }
    }

    /**
     * Stores the value as given, null included, with no name lookup.
     */
    public void setSipAccountAuthType(SipAccountUserAuth sipAccountAuthAsEnum) {
        this.sipAccountUserAuthAsEnum = sipAccountAuthAsEnum;
    }

    public SipAccountUserAuth getSipAccountUserAuth() {
        return this.sipAccountUserAuthAsEnum;
    }

    public String getEncryption() {
        return this.encryption;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    public String getTransport() {
        return this.transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    /**
     * Constants for the auth mode, each carrying a message key built from its name.
     */
    public enum SipAccountUserAuth {
        DEFAULT,
        USER,
        CUSTOM;

        /**
         * Built once per constant from its lower-cased name. For example, CUSTOM gets
         * "jsp.label.config.line.provider.sipAccountAuth.custom".
         */
        private String resourceKey = "jsp.label.config.line.provider.sipAccountAuth." + this.name().toLowerCase();

        public String getResourceKey() {
            return this.resourceKey;
        }
    }
}
