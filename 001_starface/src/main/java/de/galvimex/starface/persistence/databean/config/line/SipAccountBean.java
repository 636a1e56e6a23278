/*
 * Collects the columns of one sipaccount row through setters that Lombok generates for each
 * instance field; the class declares no getters, and serialVersionUID, being static, gets no
 * setter.
 */
package de.galvimex.starface.persistence.databean.config.line;

import java.io.Serializable;

import lombok.Setter;

/**
 * A row of sipaccount as read by SipAndPhonesHandler.getSipAccountForId. secret and md5secret
 * hold the decrypted values.
 */
@Setter
public class SipAccountBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts at -1, as does phoneConfigId, until a setter stores a value; the String fields start
     * as null and suspended as false.
     */
    private int id = -1;
    private int phoneConfigId = -1;
    private boolean suspended;
    private String type;
    private String username;
    private String secret;
    private String md5secret;
    private String context;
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
    /**
     * Held as text, like the timeout and qualify fields, not as a number.
     */
    private String port;
    private String qualify;
    private String qualifyFreq;
    private String defaultip;
    private String rtptimeout;
    private String rtpholdtimeout;
    private String transport;
    private String encryption;
    private String ipui;
}
