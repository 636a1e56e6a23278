/*
 * Mutable holder for one phone menu entry: a type, display name, login, account id, SIP name and
 * user count. The constructor sets all six fields, and Lombok generates a getter and setter for
 * each one.
 */
package de.galvimex.starface.persistence.databean.phonemenu;

import lombok.Getter;
import lombok.Setter;

public class PhoneMenuBean {

    /** Memberdeklarationen
     * */
    @Setter
    @Getter
    private String type;
    @Setter
    @Getter
    private String name;
    @Setter
    @Getter
    private String logIn;
    @Setter
    @Getter
    private String accountId;
    @Setter
    @Getter
    private String sipName;
    @Setter
    @Getter
    private int userCount;


    /**
     * Konstruktor
     * @param itemType
     * @param name
     * @param logIn
     * @param accountId
     * @param sipname
     * @param userCount
     */
    public PhoneMenuBean(String itemType, String name, String logIn, String accountId, String sipname, int userCount)
    {
        // The itemType parameter is stored in the type field, so getType() returns it.
        this.type = itemType;
        this.name = name;
        this.logIn = logIn;
        this.accountId = accountId;
        this.sipName = sipname;
        this.userCount = userCount;
    }

}
