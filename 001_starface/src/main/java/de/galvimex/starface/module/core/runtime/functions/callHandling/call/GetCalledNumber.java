/*
 * Reports the number dialed on the caller's call leg and a short country code for that number.
 * executeImpl resolves the call from the caller channel, reads the dialed extension of the leg on
 * that channel, then parses that number to find its country. The country code falls back to the
 * one the business object derives from the whole call, and is empty when neither source gives one.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.ch.processing.bo.api.pojo.data.PojoCall;
import de.starface.ch.processing.bo.api.pojo.data.PojoCallLeg;
import de.starface.ch.utils.ExternalNumberUtils;
import de.starface.ch.utils.PhoneNumber;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Returns the called number of the current incoming call")
public class GetCalledNumber extends CallHandlingFunction {
	@OutputVar(label = "Called number")
	public String calledNumber = "";
	@OutputVar(label = "Country code ", description = "Short country code like DE, US, FR - will be empty if country code could not be resolved.")
	public String countryCode = "";

	@Override
	protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception {
		ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);

		final String callerChannel = context.getCallerChannelName();
		final PojoCall call = mbo.getPojoCallByChannelName(callerChannel);

		// Must run before getCountryCode, which parses this.calledNumber instead of taking the
		// number as a parameter.
		this.calledNumber = getCalledNumber(callerChannel, call);
		this.countryCode = getCountryCode(mbo, call);
	}

	private String getCalledNumber(final String callerChannel, final PojoCall call) {
		final PojoCallLeg callLeg = call.getCallLeg(callerChannel);
		return callLeg.getDialedExtension();
	}

	private String getCountryCode(final ModuleBusinessObject mbo, final PojoCall call) {
		final PhoneNumber pn = ExternalNumberUtils.getInstance().convertPhoneNumberToStandard(this.calledNumber);
		
		// trimToEmpty turns a null or whitespace-only short country into "", and that selects the
		// call-based fallback below.
		final String countryCode = StringUtils.trimToEmpty(pn.getShortCountry());
		if (!countryCode.isEmpty()) {
			return countryCode;
		}
		
		return StringUtils.trimToEmpty(mbo.getCountryCodeFromCall(call));
	}
}
