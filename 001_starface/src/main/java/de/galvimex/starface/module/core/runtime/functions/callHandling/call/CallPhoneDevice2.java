/*
 * Rings one or more phone devices and reports whether the call connected. When the context already
 * holds a caller channel, the devices are dialled from that channel, optionally with a caller ID
 * set on it. Otherwise a new call is placed from the first device, and its channel name is stored
 * in the context for later functions. On both paths the current module instance is added to the
 * set of module instance ids to ignore that goes to call handling.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.callhandling.model.callerid.CallerIdContainer;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

@Function(name = "CallPhoneDevice", modifiesCalls = true, description = "Calls a phone device and returns true if the call got answered")
public class CallPhoneDevice2 implements IAGIJavaExecutable {

	/**
	 * Used both as the field default and as the replacement for non-positive timeouts.
	 */
	static final int DEFAULT_TIMEOUT = 30;

	@InputVar(label = "Devices", description = "Phone devices to call",
		type = VariableType.PHONE_DEVICE)
	public List<String> phoneDevices;

	@InputVar(label = "Caller name", description = "Outgoing caller name (name shown to "
		+ "callee). If left empty, 'STARFACE PBX' will be displayed).")
	public String callerName = "";

	@InputVar(label = "Caller number", description = "Outgoing caller phone number (phone "
		+ "number shown to callee). If left empty, name and number will not be shown to "
		+ "callee (anonymous call).")
	public String callerNumber = "";

	@InputVar(label = "Ringing duration", description = "Duration (in seconds) to let the "
		+ "phone ring before giving up. If a number below 1 is entered, duration "
		+ "defaults to 30 seconds.")
	public int timeout = DEFAULT_TIMEOUT;

	@InputVar(label = "Outgoing", description = "Whether the dial is an outgoing call.")
	public Boolean outgoing = Boolean.FALSE;

	@OutputVar(label = "Call answered", description = "True if connection was established")
	public boolean success;

	/**
	 * Not an input variable; -1 is passed on unless a caller such as CallUser2 sets the user id.
	 */
	public int userId = -1;

	@Override
	public void execute(final IAGIRuntimeEnvironment context) throws Exception {
		// An empty list returns early, which leaves success unchanged and the timeout unadjusted.
		if (phoneDevices.isEmpty()) {
			context.getLog().debug("Skipping call because of empty phone device");
			return;
		}
		// Normalised in place, so a timeout of 0 or -5 becomes 30 and stays 30 if the instance is
		// executed again.
		if (timeout <= 0) {
			timeout = DEFAULT_TIMEOUT;
		}
		context.getLog().debug("Calling phone device: '" + phoneDevices + "'");
		final ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
		final String channelName = context.getCallerChannelName();
		final Set<String> ignoredModules = getIgnoredModules(context);

		// A null channel means the context holds no caller, so a new call is placed instead of
		// dialling from an existing one.
		if (null != channelName) {
			success = dialPhones(mbo, channelName, ignoredModules);
		} else {
			success = placeCall(mbo, context, ignoredModules);
		}
	}

	/**
	 Dials the configured phone devices with the given caller ID and timeout.
	 @return a flag indicating whether the call was connected successfully
	 */
	private boolean dialPhones(final ModuleBusinessObject mbo, final String channelName, final Set<String> ignoredModules) {
		// Stays null when both name and number are blank; in that case no caller ID is set on the
		// channel before dialling.
		CallerIdContainer container = null;

		if (StringUtils.isNotBlank(callerName) || StringUtils.isNotBlank(callerNumber)) {
			mbo.setCallerIdNumber(channelName, callerNumber, null);
			mbo.setCallerIdName(channelName, callerName, null);
			container = mbo.setCallerCallerId(channelName, callerName, callerNumber);
		}
		return mbo.dialPhones(channelName, userId, phoneDevices, timeout, ignoredModules, container);
	}

    private boolean placeCall(final ModuleBusinessObject mbo, final IAGIRuntimeEnvironment context, final Set<String> ignoredModules) {
        // Only the first device originates the new call; further list entries are not used on this
        // path.
        String originator = phoneDevices.get(0);
        UUID accessToken = context.getModuleAccessToken();

        ModuleBusinessObject.CallRoutingData callRoutingData = ModuleBusinessObject.CallRoutingData.builder()
                .userId(userId)
                .originatingIdentifier(originator)
                .callerName(callerName)
                .callerNumber(callerNumber)
                .timeoutInSeconds(timeout)
                .ignoreModuleInstanceIds(ignoredModules)
                .moduleAccessToken(accessToken)
                .outgoing(outgoing)
                .build();
        UUID uuid = mbo.placeCallWithPhone(callRoutingData);
        // A null call leg id means the call could not be placed. On success the channel of that
        // leg becomes the caller channel in the context.
        boolean callPlacedSuccessfully = uuid != null;

        if (callPlacedSuccessfully) {
            String callerChannel = mbo.getChannelNameByCallLegId(uuid);
            context.setCallerChannelName(callerChannel);
        }

        return callPlacedSuccessfully;
    }

	private Set<String> getIgnoredModules(final IAGIRuntimeEnvironment context) {
		final String instanceID = context.getInvocationInfo().getModuleInstance().getId();
		// The set from the context is used when present, otherwise a new empty set. Either way
		// this module instance's id is added before the set is handed on.
		final Set<String> ignoredIDs = context.getIgnoreModuleInstanceIds().orElseGet(HashSet::new);
		ignoredIDs.add(instanceID);
		return ignoredIDs;
	}
}
