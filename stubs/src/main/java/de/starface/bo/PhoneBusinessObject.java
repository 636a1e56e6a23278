// Stand-in for the PBX core: the business object of phones; the handlers use its push notification settings type.
package de.starface.bo;

public class PhoneBusinessObject {

    /**
     * The push notification token of a phone and which notifications it gets.
     */
    public record PushNotificationSettingsDTO(String pushNotificationToken, boolean unreadChatMessages, boolean missedCalls,
            boolean missedGroupCalls, boolean newVoiceMail, boolean newGroupVoiceMail) {
    }
}
