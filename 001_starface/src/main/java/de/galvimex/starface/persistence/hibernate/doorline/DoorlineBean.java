/*
 * Mutable bean for a door line: SIP name, camera URL, DTMF string, SIP account id, refresh rate
 * and image width and height, held in public fields that also have getters and setters. A copy
 * constructor duplicates the data fields, and generateStableUniqueId turns the numeric id into a
 * UUID string by hashing it with a per-class salt, caching the result until setId changes the id.
 */
package de.galvimex.starface.persistence.hibernate.doorline;

import de.galvimex.starface.db.helpers.EncryptionUtils;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DoorlineBean {
    public int id;
    public String sipname = "";
    public String cameraurl = "";
    public String dtmf = "";
    public int sipaccountid;

    public int refreshrate = 500;
    public int xsize = 320;
    public int ysize = 240;

    private static final Logger log = LogManager.getLogger(DoorlineBean.class);

    /**
     * Random on each class load, so a given id yields the same unique id for every instance within
     * one run but a different one after a restart.
     */
    private static final UUID SALT_FOR_UNIQUE_ID = UUID.randomUUID();
    /**
     * Cache for generateStableUniqueId; left out of equals, hashCode and the copy constructor.
     * Assigning the public id field directly does not clear it, only setId does.
     */
    private transient String uniqueId;

    public DoorlineBean() {
        // default constructor, nothing to do
    }

    public DoorlineBean(final DoorlineBean doorLine) {
        this.id = doorLine.getId();
        this.sipname = doorLine.getSipname();
        this.cameraurl = doorLine.getCameraurl();
        this.dtmf = doorLine.getDtmf();
        this.sipaccountid = doorLine.getSipaccountid();
        this.refreshrate = doorLine.getRefreshrate();
        this.xsize = doorLine.getXsize();
        this.ysize = doorLine.getYsize();
    }

    public int getSipaccountid() {
        return sipaccountid;
    }

    public void setSipaccountid(int sipaccountid) {
        this.sipaccountid = sipaccountid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
        // Drops the cached unique id so the next generateStableUniqueId call hashes the new id
        // instead of returning the old one.
        this.uniqueId = null;
    }

    public String generateStableUniqueId() {
        if (this.uniqueId == null) {
            String hash = EncryptionUtils.hashSecretSecure(String.valueOf(getId()), SALT_FOR_UNIQUE_ID.toString(), log);
            // The salted hash of the decimal id text, e.g. "42" for id 42, is turned into UTF-8
            // bytes and fed to nameUUIDFromBytes, which builds a name-based UUID, so the same hash
            // gives the same UUID string.
            this.uniqueId = UUID.nameUUIDFromBytes(hash.getBytes(StandardCharsets.UTF_8)).toString();
        }
        return this.uniqueId;
    }

    public String getSipname() {
        return sipname;
    }

    public int getRefreshrate() {
        return refreshrate;
    }

    public void setRefreshrate(int refreshrate) {
        this.refreshrate = refreshrate;
    }

    public int getXsize() {
        return xsize;
    }

    public void setXsize(int xsize) {
        this.xsize = xsize;
    }

    public int getYsize() {
        return ysize;
    }

    public void setYsize(int ysize) {
        this.ysize = ysize;
    }

    public void setSipname(String sipname) {
        this.sipname = sipname;
    }

    public String getCameraurl() {
        return cameraurl;
    }

    public void setCameraurl(String cameraUrl) {
        this.cameraurl = cameraUrl;
    }

    public String getDtmf() {
        return dtmf;
    }

    public void setDtmf(String dtmf) {
        this.dtmf = dtmf;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        DoorlineBean that = (DoorlineBean) o;
        return id == that.id && sipaccountid == that.sipaccountid && refreshrate == that.refreshrate && xsize == that.xsize && ysize == that.ysize && Objects.equals(sipname, that.sipname) && Objects.equals(cameraurl, that.cameraurl) && Objects.equals(dtmf, that.dtmf);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, sipname, cameraurl, dtmf, sipaccountid, refreshrate, xsize, ysize);
    }
}
