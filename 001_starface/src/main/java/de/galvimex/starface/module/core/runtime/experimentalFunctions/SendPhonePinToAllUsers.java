/*
 * Loads the full user list from PersonAndAccountHandler and hands it to PINHelper, which gets a
 * batch size of 20, the physical-phone filter flag and the log for mailing each user their phone
 * PIN. Fetching the users happens outside the try, so its failures propagate, while any failure
 * inside PINHelper is only logged.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.galvimex.starface.helpers.PINHelper;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;
import de.galvimex.starface.persistence.databean.core.ExtendedUserData;

import java.util.List;

@SuppressWarnings("PMD")
@Function(
        visibility = Visibility.Private,
        name = "SendPhonePinToAllUsers",
        description = "Sends an email to all users with a physical phone, informing them about their current phone PIN."
)
public class SendPhonePinToAllUsers implements IBaseExecutable {

    /**
     * Boxed Boolean with default true; it is passed straight to PINHelper, where the filtering
     * happens.
     */
    @InputVar(label = "onlyUsersWithPhysicalPhones",
            type = VariableType.BOOLEAN
    )
    public Boolean onlyUsersWithPhysicalPhones = true;

    @Override
    public void execute(IRuntimeEnvironment con) throws Exception {
        con.getLog().trace("Starting function SendPhonePinToAllUsers");

        final PersonAndAccountHandler accountHandler = con.provider().fetch(PersonAndAccountHandler.class);
        final List<ExtendedUserData> allUsers = accountHandler.getUserList();

        // The batch size handed to PINHelper; the user count logged next is taken before any
        // filtering.
        final int stackSize = 20;
        con.getLog().info("Found a total of {} users before filtering. Splitting in stacks of size {}", allUsers.size(), stackSize);

        // Errors here are logged and swallowed, so the function finishes normally and the trace at
        // the end is still written.
        try {
            final PINHelper pinHelper = new PINHelper();
            pinHelper.sendPinMailToUsers(allUsers, stackSize, onlyUsersWithPhysicalPhones,
                    con.getLog());
        } catch (Exception ex) {
            con.getLog().error("Could not create the task to send out the mails.", ex);
        }

        con.getLog().trace("Finished function SendPhonePinToAllUsers");
    }
}
