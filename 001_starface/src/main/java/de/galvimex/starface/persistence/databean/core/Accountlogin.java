/*
 * Serializable holder for an account's login data: id, login name, password, e-mail, first and
 * last name, a SAM account name, and a login window. Lombok generates the getters and setters for
 * every field except the login window.
 */
package de.galvimex.starface.persistence.databean.core;

import java.io.Serializable;
import java.sql.Date;

import lombok.Getter;
import lombok.Setter;

public class Accountlogin implements Serializable {
    private static final long serialVersionUID = 1L;
    @Setter
    @Getter
    private int accountid;
    @Getter
    @Setter
    private String Login;
    @Getter
    @Setter
    private String Password;
    @Getter
    @Setter
    private String email;
    @Getter
    @Setter
    private String firstname;
    @Getter
    @Setter
    private String lastname;
    /**
     * The login window uses java.sql.Date and has hand-written accessors, all marked deprecated.
     */
    private Date Loginfrom;
    private Date Loginto;

    @Getter
    @Setter
    private String samAccountName;

    @Deprecated
    public Date getLoginfrom() {
        return Loginfrom;
    }

    @Deprecated
    public void setLoginfrom(Date arg) {
        Loginfrom = arg;
    }

    @Deprecated
    public Date getLoginto() {
        return Loginto;
    }

    @Deprecated
    public void setLoginto(Date arg) {
        Loginto = arg;
    }

    /**
     * Sets id, login, password and the login window in one call. E-mail, names and SAM account
     * name are left unchanged.
     */
    public void setAll(int _accountid, String _Login, String _Password, Date _Loginfrom, Date _Loginto) {
        this.accountid = _accountid;
        this.Login = _Login;
        this.Password = _Password;
        this.Loginfrom = _Loginfrom;
        this.Loginto = _Loginto;
    }
}
