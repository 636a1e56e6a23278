package de.galvimex.starface.persistence.databean.config.line;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * SIP settings shared by a provider's defaults (providerdefaultsip) and the providers built on them
 * (sipprovider). Each String setting starts as "", like those of ProviderDefaultSipBean. equals,
 * hashCode and toString are the base that ProviderDefaultSipBean appends to; toString leaves out
 * md5secret.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ProviderDefaultBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String providername = "";
    private String type = "";
    private String host = "";
    private String defaultip = "";
    private String auth = "";
    private String authmode = "";
    @ToString.Exclude
    private String md5secret = "";
    private String fromdomain = "";
    private String fromuser = "";
    private String callerid = "";
    private String callgroup = "";
    private String pickupgroup = "";
    private String language = "";
    private String mailbox = "";
    private String insecure = "";
    private String qualify = "";
    private String trustrpid = "";
    private String allow = "";
    private String disallow = "";
    private String permit = "";
    private String deny = "";
    /**
     * A provider can be edited unless marked otherwise, as generated federation providers are.
     */
    @Getter(AccessLevel.NONE)
    private boolean editable = true;

    public boolean getEditable() {
        return editable;
    }
}
