package de.galvimex.starface.persistence.databean.config.phone;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * SIP settings of a phone: either a phone model's defaults (phonedefaultsip, id = that row) or a
 * phone's SIP account (sipaccount, id = the phone model, sipaccountid = the account). The String
 * fields hold the column values as they are; password and md5secret hold plain text.
 */
@Getter
@Setter
public class SipPhoneBean implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    /**
     * The ids stay -1 until set. A sipaccountid of 0 or less means the account is not stored yet.
     */
    private int id = -1;
    private int sipaccountid = -1;
    private int phoneConfigId = -1;
    private String name;
    private String username;
    private String password;
    private String context;
    private String ipui;
    private boolean suspended;
    private boolean editable;
    private String usemd5secret;
    private String md5secret;
    private String qualifyFreq;
    private String type;
    private String host;
    private String dtmfmode;
    private String callerid;
    private String callgroup;
    private String pickupgroup;
    private String language;
    private String permit;
    private String deny;
    private String auth;
    private String canreinvite;
    private String nat;
    private String disallow;
    private String allow;
    private String insecure;
    private String trustrpid;
    private String progressinband;
    private String promiscredir;
    private String accountcode;
    private String amaflags;
    private String incominglimit;
    private String restrictcid;
    private String mailbox;
    private String template;
    private String fromdomain;
    private String fromuser;
    private String mask;
    private String port;
    private String qualify;
    private String defaultip;
    private String rtptimeout;
    private String rtpholdtimeout;
    private String encryption;
    private String transport;
    private String avpf;
    private String force_avp;
    private String dtlsenable;
    private String dtlsverify;
    private String dtlssetup;
    private String icesupport;
    private String directmedia;
    @Getter(AccessLevel.NONE)
    private boolean encryptionCapable;
    @Getter(AccessLevel.NONE)
    private String manufacturer;

    /**
     * Shallow copy; all fields are primitives or Strings, so the copy is independent.
     */
    @Override
    public SipPhoneBean clone() throws CloneNotSupportedException
    {
        return (SipPhoneBean) super.clone();
    }
}
