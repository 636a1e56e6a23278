/*
 * Reads one call's details through the platform's module business object and spreads them over
 * output fields. The runtime's provider supplies the business object, and execute asks it for the
 * call matching the channel and user inputs. It then copies names, numbers, state, doorline data,
 * identifiers and timestamps into the outputs. When no call comes back, the outputs keep their
 * initial values. Any exception is logged at debug level and swallowed, so a failure part-way
 * leaves the earlier fields filled and the later ones at their defaults.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.integration.uci.java.v30.types.Call;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

/**
 * Callhandling: Details eines Anrufs abfragen
 */
@Function(
	name = "Call.getCallState",
	description = "Returns details on a given call in relation to a specific STARFACE user"
)
public class GetCallState implements IAGIJavaExecutable
{

	/**
	 * Left unset, this stays 0 and is passed to the lookup as is, alongside the channel.
	 */
	@InputVar(
		label = "User",
		description = "If not set the callstate of the channel will be returned.",
		type = VariableType.STARFACE_USER

	)
	public int userId;

	@InputVar(label = "Channel name")
	public String channel;

	@OutputVar(label = "State")
	public String state = "";

	@OutputVar(label = "Caller name")
	public String callerName = "";

	@OutputVar(label = "Caller number")
	public String callerNumber = "";

	@OutputVar(label = "Called name")
	public String calledName = "";

	@OutputVar(label = "Called number")
	public String calledNumber = "";

	@OutputVar(label = "Channel name")
	public String channelName = "";

	@OutputVar(label = "Connected timestamp")
	public long connectedTimestamp;

	@OutputVar(label = "Doorline Camera URL")
	public String doorlineCamUrl = "";

	@OutputVar(label = "Doorline DTMF code")
	public String doorlineDtmfCode = "";

	@OutputVar(label = "Avatar hash")
	public String avatarHash = "";

	@OutputVar(label = "Image provider")
	public int imageProvider;

	@OutputVar(label = "Group ID")
	public String groupId = "";

	@OutputVar(label = "ID")
	public String id = "";

	@OutputVar(label = "Peer name")
	public String peerName = "";

	@OutputVar(label = "Timestamp")
	public long timestamp;

	@Override
	public void execute(final IAGIRuntimeEnvironment context) throws Exception
	{
		final ModuleBusinessObject moduleBusinessObject =
			context
				.provider()
				.fetch(ModuleBusinessObject.class);

		try
		{
			// Both inputs go to the lookup together; a null result returns early, leaving every
			// output at its empty-string or zero default.
			final Call call = moduleBusinessObject.getCallState(channel, userId);
			if (null == call)
				return;
			calledName = call.getCalledName();
			calledNumber = call.getCalledNumber();
			callerName = call.getCallerName();
			callerNumber = call.getCallerNumber();
			state = String.valueOf(call.getState());
			// Takes only the first channel name: a null list, an empty list or a null first entry
			// all end as an empty string, and ["A", "B"] yields "A".
			channelName =
				Optional
				  .of(call)
				  .map(Call::getChannelNames)
				  .map(List::iterator)
				  .filter(Iterator::hasNext)
				  .map(Iterator::next)
				  .orElse("");
			// Converted to epoch milliseconds; a missing connect time gives 0 instead of an
			// exception.
			connectedTimestamp = Optional.of(call).map(Call::getConnectedTimestamp).map(Date::getTime).orElse(0L);

			doorlineCamUrl = call.getDoorlineCamUrl();
			doorlineDtmfCode = call.getDoorlineDtmfCode();
			avatarHash = call.getAvatarHash();
			imageProvider = Optional.of(call).map(Call::getDoorlineImageProviderId).orElse(0);
			groupId = call.getGroupId();
			id = call.getId();
			// Same first-entry rule as the channel name: a list of peers ["X", "Y"] yields "X",
			// and an absent or empty list yields "".
			peerName =
				Optional
					.of(call)
					.map(Call::getPeerNames)
					.map(List::iterator)
					.filter(Iterator::hasNext)
					.map(Iterator::next)
					.orElse("");
			timestamp = Optional.of(call).map(Call::getTimestamp).map(Date::getTime).orElse(0L);
		}
		catch (final Exception e)
		{
			context.getLog().debug("getCallState", e);
		}

	}

}
