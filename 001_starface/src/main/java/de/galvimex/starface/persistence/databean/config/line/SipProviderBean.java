/*
 * Extends the default SIP settings with the data of one stored SIP provider: its own id, a base
 * revision, a comment, custom and backup flags and an update timestamp. isValidated combines these
 * with the inherited verified flag and the current clock, so its answer can change over time
 * without any setter being called. Equality requires the exact same class and adds these fields to
 * the parent's comparison. The transient previous-version id is left out of equals and hashCode
 * but shown in toString.
 */
package de.galvimex.starface.persistence.databean.config.line;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class SipProviderBean extends
                             ProviderDefaultSipBean {
    public static final String AUTH_MODE_IP = "ip";
    private static final long serialVersionUID = 1L;
    /**
     * Two days expressed in milliseconds, 172,800,000.
     */
    public static final long SPPMS_VALIDATED_THRESHOLD_MILLIS = TimeUnit.DAYS.toMillis(2);
    private int sipProviderId = -1;
    private int          baserevision    = 0;
    private String       comment         = "";
    private boolean      custom          = true;
    private boolean      systembackup    = false;
    /**
     * Transient, so Java serialization does not write it and it reads back as 0; it is also left
     * out of equals and hashCode.
     */
    private transient int previousVersionSipProviderId;
    /**
     * Timestamp of last update.
     * Providers not updated within SPPMS_VALIDATED_THRESHOLD_MILLIS are no longer considered validated.
     */
    private long updateTimestamp;

    /**
     * Returns every constant of ProviderBean.SipAccountUserAuth regardless of this bean's state;
     * an enum's values() hands out a fresh array on each call.
     */
    public ProviderBean.SipAccountUserAuth[] getSipAccountUserAuths() {
        return ProviderBean.SipAccountUserAuth.values();
    }


    public int getPreviousVersionSipProviderId() {
        return previousVersionSipProviderId;
    }

    public void setPreviousVersionSipProviderId(int previousVersionSipProviderId) {
        this.previousVersionSipProviderId = previousVersionSipProviderId;
    }

    public long getUpdateTimestamp() {
        return updateTimestamp;
    }

    public void setUpdateTimestamp(final long updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }

    public int getSipProviderId() {
        return sipProviderId;
    }

    public void setSipProviderId(int sipProviderId) {
        this.sipProviderId = sipProviderId;
    }

    public int getBaserevision() {
        return baserevision;
    }

    public void setBaserevision(int baserevision) {
        this.baserevision = baserevision;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public boolean isSystembackup() {
        return systembackup;
    }

    public void setSystembackup(boolean systembackup) {
        this.systembackup = systembackup;
    }

    /**
     * True only when the provider is neither custom nor a system backup, is verified, and was
     * updated less than two days ago. With the clock at T, an update at T minus one day passes,
     * while an update at exactly T minus two days fails because the comparison is strict. The
     * default timestamp of 0 always fails. Since custom defaults to true, a new bean is not
     * validated until that flag is cleared.
     */
    public boolean isValidated() {
        return !custom && !systembackup && verified && (updateTimestamp > (System.currentTimeMillis() - SPPMS_VALIDATED_THRESHOLD_MILLIS));
    }

    /**
     * Compares getClass instead of using the parent's instanceof test, so only beans of exactly
     * this class can be equal; null is rejected before the cast, and the parent's field comparison
     * still runs through appendSuper.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SipProviderBean that = (SipProviderBean) o;
        return new EqualsBuilder()
            .appendSuper(super.equals(o))
            .append(sipProviderId, that.sipProviderId)
            .append(baserevision, that.baserevision)
            .append(custom, that.custom)
            .append(systembackup, that.systembackup)
            .append(updateTimestamp, that.updateTimestamp)
            .append(comment, that.comment)
            .isEquals();
    }

    /**
     * Hashes the same own fields that equals compares, on top of the parent's hash, so equal beans
     * hash alike.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
            .appendSuper(super.hashCode())
            .append(sipProviderId)
            .append(baserevision)
            .append(comment)
            .append(custom)
            .append(systembackup)
            .append(updateTimestamp)
            .toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .appendSuper(super.toString())
            .append("sipProviderId", sipProviderId)
            .append("baserevision", baserevision)
            .append("comment", comment)
            .append("custom", custom)
            .append("systembackup", systembackup)
            .append("previousVersionSipProviderId", previousVersionSipProviderId)
            .append("updateTimestamp", updateTimestamp)
            .toString();
    }
}
