/*
 * Turns a STARFACE account's voicemail assignments into a list of mailbox numbers. It asks
 * VoiceboxHandler for the account's entries and keeps only those whose mailbox string consists of
 * digits.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.persistence.connector.VoiceboxHandler;
import de.galvimex.starface.persistence.databean.voicemail.Account2VoicemailuserBean;
import de.galvimex.starface.persistence.databean.voicemail.VoicemailUserList;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Function(visibility = Visibility.Private, name = "GetVoicemailBoxes", description = "Retrieves list of voicemailboxes assigned to a STARFACE user. Note that results may be empty if this user does not exist any more or no correspoding property is set for this user. ")
public class GetVoicemailBoxesForUser implements IBaseExecutable
{

	@InputVar(label="User", description = "The STARFACE account for this user.", type = VariableType.STARFACE_USER)
	public Long accountId;

	/**
	 * Starts empty, so a null or negative accountId, which returns early, still yields an empty
	 * list rather than null.
	 */
	@OutputVar(label = "Voicemailboxes", description = "List with Voicemail box numbers")
	public List<Integer> voicemailboxes = new ArrayList<Integer>();

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception
	{
		if(accountId == null || accountId < 0){return;}

		VoiceboxHandler voicemail = context.provider().fetch(VoiceboxHandler.class);
		VoicemailUserList voicemailUser = voicemail.getVoicemailBoxesForAccountId(accountId.intValue());

		List<Account2VoicemailuserBean> voicemailUsers =  voicemailUser.getList();


		// Numbers are added in the order the handler's list returns them, and repeated mailbox
		// numbers are kept.
		for (Account2VoicemailuserBean account2VoicemailuserBean : voicemailUsers) {
			// isNumeric accepts only digit characters, so mailboxes such as "12a" or "-5" are
			// skipped instead of making Integer.valueOf throw.
			if(StringUtils.isNumeric(account2VoicemailuserBean.getMailbox())){
				Integer vmBoxId = Integer.valueOf(account2VoicemailuserBean.getMailbox());
				voicemailboxes.add(vmBoxId);
			}
		}

	}

}
