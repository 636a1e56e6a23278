/*
 * Calls a phone number and reports whether it was answered. If the context holds a caller channel
 * that is still open, the number is dialled from that channel. Otherwise a new call is placed
 * through call routing, and the new leg's channel name is stored in the context. A non-blank
 * caller channel input is first marked as a proceeding call in the call model. Any exception is
 * logged at debug level and leaves success at its prior value, false by default.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.callhandling.callmodel.calltypes.ProceedingCall;
import de.starface.callhandling.helpers.ComponentUtils;
import de.starface.ch.processing.bo.api.pojo.data.PojoCall;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

@Function(name = "CallPhoneNumber", modifiesCalls = true, description = "Calls a phone number. Returns true if the call was answered. In case a "
	+ "caller exists, this function will block until the conversation between the two channels has ended. In case the "
	+ "module is the caller (for example Lifecycle Entry Points or parked caller), this function will return right "
	+ "after the call was answered to allow the module to communicate with the callee.")
public class CallPhonenumber2 implements IAGIJavaExecutable {

	/**
	 * Shared with CallUser2 as its timeout default, and used here to replace non-positive
	 * timeouts.
	 */
	static final int DEFAULT_TIMEOUT = 30;

	@InputVar(label = "Phone number", description = "Phone number to call")
	public String phoneNumber;

	@InputVar(label = "Caller name", description = "Outgoing caller name (name shown to "
		+ "callee). If left empty, 'unknown' will be displayed.")
	public String callerName = "";

	@InputVar(label = "Caller number", description = "Outgoing caller phone number (phone "
		+ "number shown to callee). If left empty, name and number will not be shown to "
		+ "the callee (anonymous call).")
	public String callerNumber = "";

	@InputVar(label = "Ringing duration", description = "Duration (in seconds) to let the "
		+ "phone ring before giving up. If a number below 1 is entered, duration "
		+ "defaults to 30 seconds.")
	public int timeout = DEFAULT_TIMEOUT;

	/**
	 * This and the caller channel input are passed only when a new call is placed; dialling from
	 * an existing channel does not use them.
	 */
	@InputVar(type = VariableType.CALL_CHANNEL, label = "Cancel Channel", description = "The dial will be cancelled if this channel hangs up.")
	public String cancelCallLeg = "";

    @InputVar(type = VariableType.CALL_CHANNEL, label = "Caller Channel", description = "The dial will belong to the caller.")
    public String callerChannel = "";

	@InputVar(label = "Outgoing", description = "The dial is an outgoing call.")
	public Boolean outgoing = false;

	@OutputVar(label = "Call answered", description = "True, if connection was established.")
	public Boolean success = false;

	@Override
	public void execute(final IAGIRuntimeEnvironment context) throws Exception {
		try {
			final ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
			// Null means the context holds no caller channel.
			final String channelName = context.getCallerChannelName();

			if ( StringUtils.isNotBlank(callerChannel)) {
				ComponentUtils.getCallhandling().getCallModelApi().setTypeOfCall(callerChannel, ProceedingCall.class);
			}

			// Both checks must hold to dial from the caller; a known but closed channel falls back
			// to placing a new call.
			if (channelName != null && context.hasOpenChannel()) {
				success = dialNumber(context, mbo, channelName);
			} else {
                success = placeCall(context, mbo);
			}
		} catch (final Exception e) {
			context.getLog().debug("CallPhoneNumber2 Module", e);
		}
	}

	private boolean dialNumber(final IAGIRuntimeEnvironment context, final ModuleBusinessObject mbo, final String channelName) {
		final PojoCall call = mbo.getPojoCallByChannelName(channelName);
		call.getCaller().getCallLegId();

		// Trimmed in place, so null becomes empty and the trimmed values remain in the fields of
		// this instance.
		callerNumber = StringUtils.trimToEmpty(callerNumber);
		callerName = StringUtils.trimToEmpty(callerName);

		// The caller ID is overwritten only when the call reports that a module set the caller ID
		// on this channel.
		if (call.isCallerIdSetByModule(channelName)) {
			mbo.setCallerCallerId(channelName, callerName, callerNumber);
		}

		// Each path normalises the timeout itself, so 0 or -1 becomes 30 before the dial.
		if (timeout <= 0) {
			timeout = DEFAULT_TIMEOUT;
		}

		final Set<String> ignoreModuleInstanceIds = getIgnoredModules(context);
		return mbo.dialNumber(channelName, phoneNumber, callerName, callerNumber, timeout, ignoreModuleInstanceIds);
	}

    private boolean placeCall(final IAGIRuntimeEnvironment context, final ModuleBusinessObject mbo) {
        final Set<String> ignoreModuleInstanceIds = getIgnoredModules(context);
        UUID accessToken = context.getModuleAccessToken();

        // Normalised before the routing data is built, because the timeout is copied into it.
        if (timeout <= 0) {
            timeout = DEFAULT_TIMEOUT;
        }

        ModuleBusinessObject.CallRoutingData callRoutingData = ModuleBusinessObject.CallRoutingData.builder()
                .originatingIdentifier(phoneNumber)
                .callerName(callerName)
                .callerNumber(callerNumber)
                .timeoutInSeconds(timeout)
                .ignoreModuleInstanceIds(ignoreModuleInstanceIds)
                .moduleAccessToken(accessToken)
                .outgoing(outgoing)
                .build();
        // The false flag and the two channel inputs are passed along with the routing data. A null
        // call leg id means the call was not placed.
        UUID uuid = mbo.placeCallWithNumber(callRoutingData, false, cancelCallLeg, callerChannel);
        boolean callPlacedSuccessfully = uuid != null;

        if (callPlacedSuccessfully) {
            context.setCallerChannelName(mbo.getChannelNameByCallLegId(uuid));
        }

        return callPlacedSuccessfully;
    }

	private Set<String> getIgnoredModules(final IAGIRuntimeEnvironment context) {
		// Uses the context's set when present, otherwise a new one, and adds this module
		// instance's id before returning it.
		final Set<String> ignoreModuleInstanceIds = context.getIgnoreModuleInstanceIds().orElseGet(HashSet::new);
		ignoreModuleInstanceIds.add(context.getInvocationInfo().getModuleInstance().getId());
		return ignoreModuleInstanceIds;
	}
}
