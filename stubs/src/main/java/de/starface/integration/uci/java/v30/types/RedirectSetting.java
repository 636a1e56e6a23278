// Stand-in for the PBX core: one redirect of a phone number of an account, as the client API shows it.
package de.starface.integration.uci.java.v30.types;

import de.starface.integration.uci.java.v30.values.RedirectSettingDestinationType;
import de.starface.integration.uci.java.v30.values.RedirectSettingType;
import lombok.Data;

/**
 * id is the id of the call forward it stands for (null when not stored yet); destination is the
 * phone number, or the voicemail box id.
 */
@Data
public class RedirectSetting {
    private Integer id;
    private int phoneNumberId;
    private RedirectSettingType redirectSettingType;
    private boolean enabled;
    private RedirectSettingDestinationType destinationType;
    private String destination;
}
