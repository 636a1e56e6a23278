/*
 * Changes one account's call redirect by converting two of the text inputs into UCI enum values
 * and forwarding them, with the remaining inputs, to ModuleBusinessObject.setRedirectSetting. Type
 * and destination type go through the two private mappers. The enabled state and the called-number
 * type stay strings, so their accepted spellings are decided by the business object. The constants
 * serve both as the choices offered for each input and as the strings the mappers compare against.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.integration.uci.java.v30.values.RedirectSettingDestinationType;
import de.starface.integration.uci.java.v30.values.RedirectSettingType;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

@Function(name = "Redirect.SetRedirectSetting", description = "Sets new redirect settings for an account")
public class SetRedirectSetting implements IAGIJavaExecutable {

  private static final String TYPE_ALWAYS = "Always";
  private static final String TYPE_BUSY = "Busy";
  private static final String TYPE_TIMEOUT = "Timeout";
  private static final String TYPE_ALL = "All";

  private static final String STATE_ENABLED = "Enabled";
  private static final String STATE_DISABLED = "Disabled";
  private static final String STATE_TOGGLE = "Toggle";

  private static final String CALLED_NUMBER_TYPE_INTERN = "Intern";
  private static final String CALLED_NUMBER_TYPE_EXTERN = "Extern";
  private static final String CALLED_NUMBER_TYPE_ALL = "All";

  private static final String DESTINATION_PHONENUMBER = "Phonenumber";
  private static final String DESTINATION_VOICEMAILBOX = "Voicemailbox";

  @InputVar(label = "Account", description = "Account to set redirects for", type = VariableType.STARFACE_ACCOUNT)
  public int accountId;

  @InputVar(label = "Type", description = "Redirect type", possibleValues = { TYPE_ALWAYS, TYPE_BUSY, TYPE_TIMEOUT, TYPE_ALL })
  public String type = TYPE_ALWAYS;

  @InputVar(label = "Enabled", description = "Enabled state of redirect", possibleValues = { STATE_ENABLED, STATE_DISABLED, STATE_TOGGLE })
  public String enabled = STATE_ENABLED;

  @InputVar(label = "Called number type", description = "Type of called number to redirect", possibleValues = { CALLED_NUMBER_TYPE_INTERN, CALLED_NUMBER_TYPE_EXTERN, CALLED_NUMBER_TYPE_ALL })
  public String calledNumberType = CALLED_NUMBER_TYPE_ALL;

  @InputVar(label = "Destination type", description = "Type of redirect destination", possibleValues = { DESTINATION_PHONENUMBER, DESTINATION_VOICEMAILBOX })
  public String destinationType = DESTINATION_PHONENUMBER;

  @InputVar(label = "Destination", description = "Number or voice mailbox to redirect to")
  public String destination = "";

  @Override
  public void execute(IAGIRuntimeEnvironment context) throws Exception {
    ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
    RedirectSettingType rst = stringToRedirectSettingType(type);
    RedirectSettingDestinationType rdt = stringToRedirectSettingDestinationType(destinationType);
    // enabled and calledNumberType are forwarded as the raw strings chosen from their
    // possibleValues, for example "Toggle" and "All", with no mapping here.
    mbo.setRedirectSetting(accountId, rst, enabled, calledNumberType, rdt, destination);
  }

  /**
   * Compares case-insensitively against Always, Busy and Timeout in that order, so "timeout" maps
   * to TIMEOUT. Any other string, including null, falls through and returns null, which execute
   * passes on as is.
   */
  private RedirectSettingType stringToRedirectSettingType(String type) {
    if (TYPE_ALWAYS.equalsIgnoreCase(type)) {
      return RedirectSettingType.ALWAYS;
    } else if (TYPE_BUSY.equalsIgnoreCase(type)) {
      return RedirectSettingType.BUSY;
    } else if (TYPE_TIMEOUT.equalsIgnoreCase(type)) {
      return RedirectSettingType.TIMEOUT;
    }

    return null;
  }

  /**
   * Only a case-insensitive match of "voicemailbox" yields VOICEMAIL; every other value, such as
   * "Phonenumber" or a misspelling, yields PHONENUMBER. The comparison is called on the argument,
   * so a null destinationType throws a NullPointerException.
   */
  private RedirectSettingDestinationType stringToRedirectSettingDestinationType(String destinationType) {
    if (destinationType.equalsIgnoreCase("voicemailbox")) {
      return RedirectSettingDestinationType.VOICEMAIL;
    }
    return RedirectSettingDestinationType.PHONENUMBER;
  }

}
