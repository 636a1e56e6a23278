// Stand-in for the PBX core: the redirects of the accounts as the client API shows them, kept as the call forwards of their phone numbers.
package de.starface.bo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

import callhandling.dataservicelayer.postgresql.PbxDatabase;
import de.starface.core.component.annotation.ComponentField;
import de.starface.domainobjects.enums.ForwardTarget;
import de.starface.domainobjects.enums.ForwardType;
import de.starface.domainobjects.mutables.CallForwardBean;
import de.starface.integration.uci.java.v30.exceptions.UciException;
import de.starface.integration.uci.java.v30.types.RedirectSetting;
import de.starface.integration.uci.java.v30.values.RedirectSettingDestinationType;
import de.starface.integration.uci.java.v30.values.RedirectSettingType;
import de.starface.middleware.callforward.CallForwardMiddleware;

/**
 * An account's redirects of a type are the forwards of that type of the account's own phone
 * numbers (not those it has through a group); a number without one gets a new, disabled one.
 */
public class RedirectBusinessObject {

    /**
     * PERSONAL: the account's own numbers.
     */
    public enum RedirectNumberType {
        PERSONAL
    }

    @ComponentField
    private CallForwardMiddleware callForwardMiddleware;

    /**
     * @param numberRestriction "NON_GROUP": the account's own numbers, the only ones read here
     * @param telephoneNumberId only this number, or null for all
     * @param enabled           only the enabled or disabled redirects, or null for all
     */
    public List<RedirectSetting> getRedirectSettings(int accountId, RedirectSettingType type, String numberRestriction,
            Integer telephoneNumberId, Boolean enabled) throws UciException {
        ForwardType forwardType = ForwardType.valueOf(type.name());
        List<RedirectSetting> settings = new ArrayList<>();
        for (int numberId : getOwnTelephoneNumberIds(accountId)) {
            CallForwardBean forward = callForwardMiddleware.getCallForwardForTelephoneNumberIdAndType(numberId, forwardType)
                    .orElseGet(() -> callForwardMiddleware.makeForward(numberId, forwardType, true));
            RedirectSetting setting = new RedirectSetting();
            setting.setId(forward.getId());
            setting.setPhoneNumberId(numberId);
            setting.setRedirectSettingType(type);
            setting.setEnabled(Boolean.TRUE.equals(forward.getActive()));
            boolean toMailbox = forward.getForwardtarget() == ForwardTarget.VOICEMAILBOX;
            setting.setDestinationType(toMailbox ? RedirectSettingDestinationType.VOICEMAIL : RedirectSettingDestinationType.PHONENUMBER);
            setting.setDestination(toMailbox ? String.valueOf(forward.getVoicemailuserid()) : forward.getCallnumber());
            if ((telephoneNumberId == null || telephoneNumberId == numberId) && (enabled == null || enabled == setting.isEnabled())) {
                settings.add(setting);
            }
        }
        return settings;
    }

    /**
     * Enables or disables the settings and points them at the destination.
     */
    public static void changeRedirectSettings(List<RedirectSetting> settings, boolean enabled, String destination,
            RedirectSettingDestinationType destinationType) {
        for (RedirectSetting setting : settings) {
            setting.setEnabled(enabled);
            setting.setDestination(destination);
            setting.setDestinationType(destinationType);
        }
    }

    /**
     * Stores the settings as the forwards of their numbers.
     *
     * @param requesterId the account that makes the change, 0 for the system
     */
    public void setRedirectSettings(int requesterId, int accountId, List<RedirectSetting> settings) throws UciException {
        List<CallForwardBean> forwards = new ArrayList<>();
        for (RedirectSetting setting : settings) {
            CallForwardBean forward = new CallForwardBean();
            forward.setId(setting.getId());
            forward.setTelephonenumberid(setting.getPhoneNumberId());
            forward.setForwardtype(ForwardType.valueOf(setting.getRedirectSettingType().name()));
            forward.setActive(setting.isEnabled());
            if (setting.getDestinationType() == RedirectSettingDestinationType.VOICEMAIL) {
                forward.setForwardtarget(ForwardTarget.VOICEMAILBOX);
                forward.setVoicemailuserid(NumberUtils.createInteger(setting.getDestination()));
            } else {
                forward.setForwardtarget(ForwardTarget.CALLNUMBER);
                forward.setCallnumber(setting.getDestination());
            }
            forwards.add(forward);
        }
        callForwardMiddleware.saveCallForwards(forwards);
    }

    /**
     * Disables the account's redirects of the type.
     */
    public void deactivateRedirects(int requesterId, int accountId, RedirectSettingType type, RedirectNumberType numberType)
            throws UciException {
        List<RedirectSetting> settings = getRedirectSettings(accountId, type, "NON_GROUP", null, true);
        settings.forEach(setting -> setting.setEnabled(false));
        setRedirectSettings(requesterId, accountId, settings);
    }

    private static List<Integer> getOwnTelephoneNumberIds(int accountId) throws UciException {
        String sql = "SELECT DISTINCT telephonenumberid FROM telephonenumber2telephone "
                + "WHERE (useraccountid = ? AND groupaccountid = 0) OR (useraccountid = 0 AND groupaccountid = ?) ORDER BY telephonenumberid";
        List<Integer> ids = new ArrayList<>();
        try (Connection con = PbxDatabase.getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, accountId);
            stmt.setInt(2, accountId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getInt(1));
                }
            }
        } catch (SQLException e) {
            throw new UciException("Reading the phone numbers of account " + accountId + " failed", e);
        }
        return ids;
    }
}
