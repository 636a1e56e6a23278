// Stand-in for the PBX core: the caller ID of a call leg, with where it came from and the number that was dialed.
package de.starface.callhandling.model.callerid;

import org.apache.commons.lang3.StringUtils;

import de.starface.callhandling.enums.CallerIdType;
import lombok.Getter;
import lombok.Setter;

/**
 * Each setter makes its source the current caller ID type. There is no current caller ID until a
 * name or number is set.
 */
@Getter
public class CallerIdContainer {

    private CallerId currentCallerId;

    private CallerIdType currentCallerIdType;

    private String dialednumber;

    @Setter
    private Boolean addressBookResolved = false;

    public void setFirstname(String firstname, CallerIdType type) {
        current(type).setFirstname(firstname);
    }

    public void setNumber(String number, CallerIdType type) {
        current(type).setNumber(number);
    }

    public void setDialednumber(String dialednumber, CallerIdType type) {
        this.dialednumber = dialednumber;
        currentCallerIdType = type;
    }

    /**
     * @return first name and last name, as the phones show them; "" without caller ID
     */
    public String getPhoneCallerIdNameForAccountId(int accountId, boolean internal) {
        return currentCallerId == null ? ""
                : StringUtils.joinWith(" ", StringUtils.defaultString(currentCallerId.getFirstname()),
                        StringUtils.defaultString(currentCallerId.getLastname())).trim();
    }

    /**
     * @return the number, as the phones show it; "" without caller ID
     */
    public String getPhoneCallerIdNumber(boolean internal) {
        return currentCallerId == null ? "" : StringUtils.defaultString(currentCallerId.getNumber());
    }

    private CallerId current(CallerIdType type) {
        if (currentCallerId == null) {
            currentCallerId = new CallerId();
        }
        currentCallerIdType = type;
        return currentCallerId;
    }
}
