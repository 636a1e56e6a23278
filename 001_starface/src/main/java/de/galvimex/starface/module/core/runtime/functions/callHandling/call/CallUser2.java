/*
 * Calls a user in two steps. ResolveUserData resolves the user account to its primary phone
 * device, and CallPhoneDevice2 then rings that single device. The caller name, number, timeout and
 * user id are copied onto the device call, and its success flag becomes this function's output.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.entities.ResolveUserData;

import java.util.LinkedList;
import java.util.List;

@Function(name = "CallUser", modifiesCalls = true, description = "Calls the specified user on his primary phone device")
public class CallUser2 implements IAGIJavaExecutable {

	@InputVar(label = "User to call", type = VariableType.STARFACE_USER)
	public int userId;

	@InputVar(label = "Caller name", description = "Outgoing caller name (name shown to "
		+ "callee). If left empty, 'STARFACE PBX' will be displayed.")
	public String callerName = "";

	@InputVar(label = "Caller number", description = "Outgoing caller phone number (phone "
		+ "number shown to callee). If left empty, name and number will not be shown to "
		+ "callee (anonymous call).")
	public String callerNumber = "";

	/**
	 * Passed through unchanged; CallPhoneDevice2 replaces values of 0 or below with 30.
	 */
	@InputVar(label = "Ringing duration", description = "Duration (in seconds) to let the "
		+ "phone ring before giving up. If a number below 0 is entered, duration "
		+ "defaults to 30 seconds.")
	public int timeout = CallPhonenumber2.DEFAULT_TIMEOUT;

	@OutputVar
	public boolean success;

	@Override
	public void execute(final IAGIRuntimeEnvironment context) throws Exception {
		// Resolution runs first because its primary device is the only dial target. If it throws,
		// success is left unchanged.
		final ResolveUserData rud = resolveUserData(context);
		final CallPhoneDevice2 cpd = callPhoneDevice(context, rud.primaryPhoneDevice);
		success = cpd.success;
	}

	private ResolveUserData resolveUserData(final IAGIRuntimeEnvironment context) throws Exception {
		final ResolveUserData rud = getResolveUserData();
		rud.accountId = userId;
		rud.execute(context);
		return rud;
	}

	private CallPhoneDevice2 callPhoneDevice(final IAGIRuntimeEnvironment context, final String phoneDevice) throws Exception {
		// The one device goes into a new list because CallPhoneDevice2 takes a list.
		final List<String> phoneDevices = new LinkedList<>();
		phoneDevices.add(phoneDevice);
		final CallPhoneDevice2 cpd = getCallPhoneDevice2();
		cpd.phoneDevices = phoneDevices;
		cpd.callerName = callerName;
		cpd.callerNumber = callerNumber;
		cpd.timeout = timeout;
		// Passing the user id replaces CallPhoneDevice2's -1 default, and it goes with both the
		// dial and the placed call.
		cpd.userId = userId;
		cpd.execute(context);
		return cpd;
	}

	/**
	 * Package-private factories that a subclass in the same package can override to substitute the
	 * helper functions.
	 */
	ResolveUserData getResolveUserData() {
		return new ResolveUserData();
	}

	CallPhoneDevice2 getCallPhoneDevice2() {
		return new CallPhoneDevice2();
	}
}
