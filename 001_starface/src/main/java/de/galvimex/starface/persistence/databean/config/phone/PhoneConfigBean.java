/*
 * Carries the provisioning data of one phone: SIP account credentials, device credentials, host,
 * MAC and server address. It also holds a last-firmware text, a last-provisioning time, position,
 * location, flags and a modification stamp. Callers build or load it through setters and copy it
 * with clone, which is shallow. equals and hashCode cover the same eighteen instance fields, and
 * toString prints them all with both passwords masked.
 */
package de.galvimex.starface.persistence.databean.config.phone;

import java.io.Serializable;
import java.sql.Timestamp;

public class PhoneConfigBean implements Serializable, Cloneable 
{
    private static final long serialVersionUID = 1L;
    
    /**
     * The three ids start at -1 rather than 0, while position and location start at 0 as plain
     * ints.
     */
    private int    id               = -1;
    private int    phoneid          = -1;
    private int    sipAccountId     = -1;
    private String accountUsername    = "";
    private String accountPassword    = "";
    private String host              = "";
    private String mac               = "";
    private String serverAddress     = "";
    /**
     * Unlike the account credentials, which start as empty strings, these two start as null, so
     * toString shows null until they are set.
     */
    private String phoneUsername;
    private String phonePassword;
    /**
     * Defaults to the text "unknown", and the Timestamp below to time value 0, until a setter
     * replaces them.
     */
    private String          lastfirmware     = "unknown";
    private Timestamp       lastprovisioning = new Timestamp(0);
    private           int position;
    private int               location;
    private boolean           callEncryption;
    private boolean           allowMultiUserLogin;

    /**
     * Starts null; equals, hashCode and toString each handle the null.
     */
    private String            ipui;
    /**
     * A plain long with no initializer, so it starts at 0; equals compares it and hashCode folds
     * its two halves.
     */
    private long              modified;

    public PhoneConfigBean()
    {
    }

    public String getIpui()
    {
        return ipui;
    }

    public void setIpui(String ipui)
    {
        this.ipui = ipui;
    }

    /**
     * @return the mac
     */
    public String getMac()
    {
        return this.mac;
    }
    
    /**
     * @param mac the mac to set
     */
    public void setMac(String mac)
    {
        this.mac = mac;
    }
    
    /**
     * @return the sipaccountid
     */
    public int getSipAccountId()
    {
        return this.sipAccountId;
    }
    
    public void setSipAccountId(int sipaccountid)
    {
        this.sipAccountId = sipaccountid;
    }
    
    /**
     * @return the host
     */
    public String getHost()
    {
        return this.host;
    }
    
    /**
     * @param host the host to set
     */
    public void setHost(String host)
    {
        this.host = host;
    }
    
    /**
     * @return the id
     */
    public int getId()
    {
        return this.id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id)
    {
        this.id = id;
    }
    
    /**
     * @return the password
     */
    public String getAccountPassword()
    {
        return this.accountPassword;
    }
    
    /**
     * @param password the password to set
     */
    public void setAccountPassword(String password)
    {
        this.accountPassword = password;
    }
    
    /**
     * @return the phoneid
     */
    public int getPhoneDefaultId()
    {
        // The getter and setter named PhoneDefaultId read and write the phoneid field, which
        // equals, hashCode and toString use directly.
        return this.phoneid;
    }
    
    /**
     * @param phoneid the phoneId to set
     */
    public void setPhoneDefaultId(int phoneid)
    {
        this.phoneid = phoneid;
    }

    /**
     * @return the username
     */
    public String getAccountUsername()
    {
        return this.accountUsername;
    }
    
    /**
     * @param username the username to set
     */
    public void setAccountUsername(String username)
    {
        this.accountUsername = username;
    }

    /**
     * @return the serverAddress
     */
    public String getServerAddress()
    {
        return this.serverAddress;
    }
    
    /**
     * @param serverAddress the serverAddress to set
     */
    public void setServerAddress(String serverAddress)
    {
        this.serverAddress = serverAddress;
    }

    /**
     * @return the phoneUsername
     */
    public String getPhoneUsername()
    {
        return this.phoneUsername;
    }
    
    /**
     * @param phoneUsername the phoneUsername to set
     */
    public void setPhoneUsername(String phoneUsername)
    {
        this.phoneUsername = phoneUsername;
    }

    /**
     * @return the phonePassword
     */
    public String getPhonePassword()
    {
        return this.phonePassword;
    }
    
    /**
     * @param phonePassword the phonePassword to set
     */
    public void setPhonePassword(String phonePassword)
    {
        this.phonePassword = phonePassword;
    }
    
    /*---------------------------------------------------------
     * Getter / Setter
     *---------------------------------------------------------*/

    /**
     * @return the lastfirmware
     */
    public String getLastfirmware()
    {
        return this.lastfirmware;
    }

    /**
     * @param lastfirmware the lastfirmware to set
     */
    public void setLastfirmware(String lastfirmware)
    {
        this.lastfirmware = lastfirmware;
    }

    /**
     * @return the lastprovisioning
     */
    public Timestamp getLastprovisioning()
    {
        return this.lastprovisioning;
    }

    /**
     * @param lastprovisioning the lastprovisioning to set
     */
    public void setLastprovisioning(Timestamp lastprovisioning)
    {
        this.lastprovisioning = lastprovisioning;
    }

    /**
     * @return the modified
     */
    public long getModified()
    {
        return this.modified;
    }

    /**
     * @param modified the modified to set
     */
    public void setModified(long modified)
    {
        this.modified = modified;
    }
    
    public void setPosition(int position) {
    	this.position = position;
    }
    
    public int getPosition() {
    	return this.position;
    }

    @Override
    public PhoneConfigBean clone()
    {
        try
        {
            // Object.clone copies each field reference, so the clone shares the same mutable
            // Timestamp with this bean, and calling setTime on one changes both. The String fields
            // are shared too, but strings cannot change.
            return (PhoneConfigBean) super.clone();
        }
        catch(CloneNotSupportedException e)
        {
            // The class implements Cloneable, so Object.clone does not throw here; this branch
            // would return a bean holding only default values.
            return new PhoneConfigBean();
        }
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public boolean isCallEncrypted() {
        return callEncryption;
    }

    public void setCallEncryption(boolean callEncryption) {
        this.callEncryption = callEncryption;
    }

    public boolean isAllowMultiUserLogin() {
        return allowMultiUserLogin;
    }

    public void setAllowMultiUserLogin(boolean allowMultiUserLogin) {
        this.allowMultiUserLogin = allowMultiUserLogin;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test, rather than an exact class test, lets a subclass instance compare
        // equal to a PhoneConfigBean.
        if (!(o instanceof PhoneConfigBean)) return false;

        PhoneConfigBean that = (PhoneConfigBean) o;

        if (getId() != that.getId()) return false;
        if (phoneid != that.phoneid) return false;
        if (getSipAccountId() != that.getSipAccountId()) return false;
        if (getPosition() != that.getPosition()) return false;
        if (getLocation() != that.getLocation()) return false;
        if (callEncryption != that.callEncryption) return false;
        if (getModified() != that.getModified()) return false;
        // Each string field is compared in a null-aware way: two nulls match, and a null against a
        // value does not.
        if (getAccountUsername() != null ? !getAccountUsername().equals(that.getAccountUsername()) : that.getAccountUsername() != null)
            return false;
        if (getAccountPassword() != null ? !getAccountPassword().equals(that.getAccountPassword()) : that.getAccountPassword() != null)
            return false;
        if (getHost() != null ? !getHost().equals(that.getHost()) : that.getHost() != null) return false;
        if (getMac() != null ? !getMac().equals(that.getMac()) : that.getMac() != null) return false;
        if (getServerAddress() != null ? !getServerAddress().equals(that.getServerAddress()) : that.getServerAddress() != null)
            return false;
        if (getPhoneUsername() != null ? !getPhoneUsername().equals(that.getPhoneUsername()) : that.getPhoneUsername() != null)
            return false;
        if (getPhonePassword() != null ? !getPhonePassword().equals(that.getPhonePassword()) : that.getPhonePassword() != null)
            return false;
        if (getLastfirmware() != null ? !getLastfirmware().equals(that.getLastfirmware()) : that.getLastfirmware() != null)
            return false;
        // Timestamp.equals also compares nanoseconds, so two times with equal milliseconds but
        // different nanos are unequal.
        if (getLastprovisioning() != null ? !getLastprovisioning().equals(that.getLastprovisioning()) : that.getLastprovisioning() != null)
            return false;
        if (allowMultiUserLogin != that.allowMultiUserLogin) return false;
        // The last field decides the result directly; a null ipui matches only another null ipui.
        return getIpui() != null ? getIpui().equals(that.getIpui()) : that.getIpui() == null;

    }

    @Override
    public int hashCode() {
        // Starts from the id and multiplies by 31 before adding each further field, and null
        // fields add 0.
        int result = getId();
        result = 31 * result + phoneid;
        result = 31 * result + getSipAccountId();
        result = 31 * result + (getAccountUsername() != null ? getAccountUsername().hashCode() : 0);
        result = 31 * result + (getAccountPassword() != null ? getAccountPassword().hashCode() : 0);
        result = 31 * result + (getHost() != null ? getHost().hashCode() : 0);
        result = 31 * result + (getMac() != null ? getMac().hashCode() : 0);
        result = 31 * result + (getServerAddress() != null ? getServerAddress().hashCode() : 0);
        result = 31 * result + (getPhoneUsername() != null ? getPhoneUsername().hashCode() : 0);
        result = 31 * result + (getPhonePassword() != null ? getPhonePassword().hashCode() : 0);
        result = 31 * result + (getLastfirmware() != null ? getLastfirmware().hashCode() : 0);
        result = 31 * result + (getLastprovisioning() != null ? getLastprovisioning().hashCode() : 0);
        result = 31 * result + getPosition();
        result = 31 * result + getLocation();
        result = 31 * result + (callEncryption ? 1 : 0);
        result = 31 * result + (getIpui() != null ? getIpui().hashCode() : 0);
        // Folds the 64-bit modified stamp into an int by xor-ing its high and low halves, as
        // Long.hashCode does. Example: modified = 4294967301 (2^32 + 5) has high half 1 and low
        // half 5, and 1 ^ 5 = 4.
        result = 31 * result + (int) (getModified() ^ (getModified() >>> 32));
        // This boolean maps to 1217 or 1227, while callEncryption above maps to 1 or 0; each pair
        // keeps true and false distinct.
        result = 31 * result + (allowMultiUserLogin ? 1217 : 1227);
        return result;
    }

    @Override
    public String toString() {
        // Both passwords print as **** when set, including when the value is an empty string, and
        // as null when absent. Every other field prints its raw value, the user names included.
        return "PhoneConfigBean{" +
                "id=" + id +
                ", phoneid=" + phoneid +
                ", sipAccountId=" + sipAccountId +
                ", accountUsername='" + accountUsername + '\'' +
                ", accountPassword='" + (accountPassword == null ? null : "****") + '\'' +
                ", host='" + host + '\'' +
                ", mac='" + mac + '\'' +
                ", serverAddress='" + serverAddress + '\'' +
                ", phoneUsername='" + phoneUsername + '\'' +
                ", phonePassword='" + (phonePassword == null ? null : "****") + '\'' +
                ", lastfirmware='" + lastfirmware + '\'' +
                ", lastprovisioning=" + lastprovisioning +
                ", position=" + position +
                ", location=" + location +
                ", callEncryption=" + callEncryption +
                ", ipui='" + ipui + '\'' +
                ", modified=" + modified +
                ", allowMultiUserLogin=" + allowMultiUserLogin +
                '}';
    }
}
