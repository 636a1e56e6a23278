/*
 * Collects caller details for the call on the caller channel. The caller leg's participant ID is
 * used to look up a participant; when one exists, the name and numbers are derived from it,
 * otherwise the name and external number come from the leg's caller ID. The anonymity flag,
 * country code and signalling number are then computed from values already stored, so executeImpl
 * must set them last and in this order. Number outputs stay "0" and text outputs "" when nothing
 * is found.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.callhandling.Callhandling;
import de.starface.callhandling.callmodel.enums.CallLegType;
import de.starface.callhandling.model.callerid.CallerId;
import de.starface.callhandling.model.callerid.CallerIdContainer;
import de.starface.ch.processing.bo.api.pojo.data.PojoCall;
import de.starface.ch.processing.bo.api.pojo.data.PojoCallLeg;
import de.starface.ch.processing.bo.api.pojo.data.PojoParticipant;
import de.starface.ch.processing.bo.api.pojo.data.PojoPhoneNumber;
import de.starface.ch.processing.bo.api.pojo.enums.ParticipantType;
import de.starface.ch.routing.FederationCallInfo;
import de.starface.ch.utils.ExternalNumberUtils;
import de.starface.ch.utils.PhoneNumber;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@Function(name = "GetCaller", description = "Gets information about the caller (account/name/number)")
public class GetCaller2 extends CallHandlingFunction {
	@OutputVar(type = VariableType.STARFACE_ACCOUNT, label = "Calling account", description = "The account that calls.")
	public int account = -1;

	@OutputVar(label = "Caller name", description = "Name of the caller. Empty string if the name cannot be determined.")
	public String callerName = "";

	@OutputVar(label = "Caller external number", description = "External number of the caller. Returns 0 if not available.")
	public String callerExtNumber = "0";

	@OutputVar(label = "Caller signalling number", description = "Signalling number of the caller. Empty string for anonymous calls.")
	public String callerSignallingNumber = "";
	
	@OutputVar(label = "Caller iFMC number", description = "iFMC number for the caller's outgoing calls. Empty string for anonymous calls.")
	public String callerIFMCNumber = "";

	@OutputVar(label = "Caller internal number", description = "Internal STARFACE number of the caller. Returns 0 if not available.")
	public String callerIntNumber = "0";

	@OutputVar(label = "Country code ", description = "Short country code like 'de', 'us' or 'fr'.")
	public String countryCode = "";

	@OutputVar(label = "Anonymous caller", description = "True if the caller does not submit his phone number.")
	public Boolean isAnonymous = false;

	@Override
	protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception {
		final ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
		final PojoCall call = mbo.getPojoCallByChannelName(context.getCallerChannelName());
		final PojoCallLeg callLeg = call.getCaller();
		final PojoParticipant participant = mbo.getPojoParticipantByAccountId(callLeg.getParticipantId());
		final CallerIdContainer callerIdContainer = callLeg.getCallerIdContainer();

		this.account = call.retrieveCallerAccountId();

		if (participant != null) {
			final Callhandling callhandling = context.provider().fetch(Callhandling.class);
			this.callerName = getCallerName(call, participant);
			this.callerIFMCNumber = getExternalIFMCNumber(callhandling, call, callLeg);
			this.callerExtNumber = getExternalCallerNumber(call, callLeg, participant);
			this.callerIntNumber = getInternalNumber(participant);
		} else if (null != callerIdContainer && null != callerIdContainer.getCurrentCallerId()) {
			this.callerName = callerIdContainer.getPhoneCallerIdNameForAccountId(0, true);
			this.callerExtNumber = callerIdContainer.getPhoneCallerIdNumber(false);
		}

		// isAnonymous reads callerName and callerExtNumber, and getCallerSignallingNumber reads
		// isAnonymous, so these three lines depend on the assignments above them.
		this.isAnonymous = isAnonymousCall(callLeg, participant, this.callerName, this.callerExtNumber);
		this.countryCode = getCountryCode(call, mbo, this.callerExtNumber);
		this.callerSignallingNumber = getCallerSignallingNumber(participant, this.callerExtNumber, this.isAnonymous);
	}

	/**
	 * Anonymous callers get "". Otherwise the participant's display number is preferred, and a
	 * missing participant or display number falls back to the external number, which may be "0".
	 */
	private String getCallerSignallingNumber(final PojoParticipant participant, final String externalNumber, final boolean isAnonymous) {
		if (isAnonymous) {
			return "";
		}

		return Optional
				.ofNullable(participant)
				.map(PojoParticipant::getDisplayNumber)
				.map(PojoPhoneNumber::getRawNumber)
				.orElse(externalNumber);
	}

	/**
	 * Uses the parsed number's short country when it is non-blank after trimming. A null parse
	 * result or a null or blank country falls through to the business object's country for the
	 * call, and a null from that gives "".
	 */
	private String getCountryCode(final PojoCall call, final ModuleBusinessObject mbo, final String externalNumber) {
		return Optional
				.of(externalNumber)
				.map(this::parsePhoneNumber)
				.map(PhoneNumber::getShortCountry)
				.map(String::trim)
				.filter(s -> !s.isEmpty())
				.orElseGet(() -> Optional
								.of(call)
								.map(mbo::getCountryCodeFromCall)
								.map(String::trim)
								.orElse(""));
	}

	/**
	 * Joins first and last name with a space, with null parts turned into "". If both parts are
	 * missing the result is a single space, which isBlank rejects, so the participant's name is
	 * used instead. The participant must be non-null because orElse evaluates getName eagerly.
	 */
	private String getCallerName(final PojoCall call, final PojoParticipant participant) {
		return Optional
				.of(call)
				.map(PojoCall::getCallerParticipantCallerId)
				.map(CallerIdContainer::getCurrentCallerId)
				.map(callerID -> StringUtils.defaultString(callerID.getFirstname()) + " " + StringUtils.defaultString(callerID.getLastname()))
				.filter(StringUtils::isNotBlank)
				.orElse(participant.getName());
	}

	/**
	 * ORs six independent checks. Each participant-based check is false when the participant is
	 * null, which leaves only the final text check.
	 */
	private boolean isAnonymousCall(PojoCallLeg callLeg, PojoParticipant participant, String callerName, String callerExtNumber) {
		boolean result = false;

		result |= Optional
				.ofNullable(participant)
				.map(PojoParticipant::getParticipantType)
				.filter(ParticipantType.UNKNOWN::equals)
				.isPresent();

		result |= Optional
				.ofNullable(participant)
				.map(PojoParticipant::getCallerIdContainer)
				.map(CallerIdContainer::getCurrentCallerId)
				.map(CallerId::getFirstname)
				.filter(firstName -> org.apache.commons.lang.StringUtils.containsIgnoreCase(firstName, "anonymous"))
				.isPresent();

		// An external participant counts as anonymous when its number is blank or, two checks
		// below, exactly "0", which is the value set when no number was found.
		result |= Optional
				.ofNullable(participant)
				.filter(__ -> org.apache.commons.lang.StringUtils.isBlank(callerExtNumber))
				.map(PojoParticipant::getParticipantType)
				.filter(ParticipantType.EXTERN::equals)
				.isPresent();

		result |= Optional
				.ofNullable(participant)
				.filter(p -> null == p.getDisplayNumber())
				.map(PojoParticipant::getParticipantType)
				.filter(ParticipantType.USER::equals)
				.isPresent();

		result |= Optional
				.ofNullable(participant)
				.filter(__ -> org.apache.commons.lang.StringUtils.equalsIgnoreCase(callerExtNumber, "0"))
				.map(PojoParticipant::getParticipantType)
				.filter(ParticipantType.EXTERN::equals)
				.isPresent();

		// Lowercasing both strings makes the match case-insensitive, so "Anonymous" in either the
		// name or the number sets the flag.
		result |= org.apache.commons.lang.StringUtils.contains(callerName.toLowerCase() + callerExtNumber.toLowerCase(), "anonymous");

		return result;
	}

	/**
	 * Only called with a non-null participant, since Optional.of throws on null. A missing or
	 * blank primary internal number gives "0".
	 */
	private String getInternalNumber(final PojoParticipant participant) {
		return Optional
				.of(participant)
				.map(PojoParticipant::getPrimaryInternalNumber)
				.map(PojoPhoneNumber::getRawNumber)
				.filter(StringUtils::isNotBlank)
				.orElse("0");
	}
	
	/**
	 * Only legs of type ORIGINATE_IFMC produce a number; every other leg gives "". For such a leg,
	 * the account with the leg's participant ID is loaded from the configuration model and passed
	 * to getExternalCallerNumber as the participant. If the API or the account is missing, the
	 * number of the current caller ID is returned instead.
	 */
	private String getExternalIFMCNumber(final Callhandling callhandling, final PojoCall call, final PojoCallLeg callLeg) {
		final CallLegType callLegType = callLeg.getCallLegType();
		if (CallLegType.ORIGINATE_IFMC != callLegType) {
			return "";
		}

		final int participantID = callLeg.getParticipantId();
		final CallerId callerID = callLeg.getCallerIdContainer().getCurrentCallerId();
		
		return Optional
				.of(callhandling)
				.map(Callhandling::getConfigurationModelApi)
				.map(api -> api.getPojoAccountByAccountId(participantID, false))
				.map(fmcParticipant -> getExternalCallerNumber(call, callLeg, fmcParticipant))
				.orElseGet(callerID::getNumber);
	}

	/**
	 * All candidates are computed first and then taken in this priority: a non-blank caller ID
	 * number that the module set for this leg's channel, the federation signal number if the
	 * participant has a federation site, an external participant's number, the primary external
	 * number, and finally the display number. The blank check runs after the choice, so an
	 * external participant number of "" yields "0" even when a primary external number exists.
	 */
	private String getExternalCallerNumber(final PojoCall call, final PojoCallLeg callLeg, final PojoParticipant participant) {
		final Optional<String> callerNumber = Optional
				.ofNullable(callLeg)
				.map(PojoCallLeg::getCallerIdContainer)
				.map(CallerIdContainer::getCurrentCallerId)
				.map(CallerId::getNumber)
				.filter(StringUtils::isNotBlank)
				.filter(__ -> call.isCallerIdSetByModule(callLeg.getChannelName()));

		final Optional<String> federationSignalNumber = Optional
				.of(call)
				.map(PojoCall::getCaller)
				.map(PojoCallLeg::getFederationCallInfo)
				.map(FederationCallInfo::getCallerSignalNumber);

		final Optional<String> federationSite = Optional
				.ofNullable(participant)
				.map(PojoParticipant::getFederationSite)
				.filter(StringUtils::isNotEmpty);

		final Optional<String> participantNumber = Optional
				.ofNullable(participant)
				.filter(p -> ParticipantType.EXTERN == p.getParticipantType())
				.map(PojoParticipant::getNumber);

		final Optional<String> primaryExtNumber = Optional
				.ofNullable(participant)
				.map(PojoParticipant::getPrimaryExternalNumber)
				.map(PojoPhoneNumber::getRawNumber);

		final Optional<String> displayNumber = Optional
				.ofNullable(participant)
				.map(PojoParticipant::getDisplayNumber)
				.map(PojoPhoneNumber::getRawNumber);

		final Optional<String> result;
		if (callerNumber.isPresent()) {
			result = callerNumber;
		} else if (federationSignalNumber.isPresent() && federationSite.isPresent()) {
			result = federationSignalNumber;
		} else if (participantNumber.isPresent()) {
			result = participantNumber;
		} else if (primaryExtNumber.isPresent()) {
			result = primaryExtNumber;
		} else if (displayNumber.isPresent()) {
			result = displayNumber;
		} else {
			result = Optional.empty();
		}

		return result.filter(StringUtils::isNotBlank).orElse("0");
	}

	/**
	 * Converts the number to standard form through the shared ExternalNumberUtils instance;
	 * getCountryCode maps external numbers through this method.
	 */
	PhoneNumber parsePhoneNumber(String externalNumber) {
		return ExternalNumberUtils.getInstance().convertPhoneNumberToStandard(externalNumber);
	}
}
