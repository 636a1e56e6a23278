// Stand-in for the PBX core: the call actions offered to modules, on an in-memory call model keyed by channel name.
package de.starface.bo.callhandling.actions;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import callhandling.dataservicelayer.postgresql.PbxDatabase;
import de.starface.bo.RedirectBusinessObject;
import de.starface.callhandling.enums.CallerIdType;
import de.starface.bo.externalService.request.handler.AdressbookRequestResolver;
import de.starface.callhandling.enums.HangupCause;
import de.starface.callhandling.model.asterisk.CustomizedRingToneSettings;
import de.starface.callhandling.model.callerid.CallerIdContainer;
import de.starface.ch.processing.bo.api.pojo.data.PojoCall;
import de.starface.ch.utils.ExternalNumberUtils;
import de.starface.ch.processing.bo.api.pojo.data.PojoCallLeg;
import de.starface.ch.processing.bo.api.pojo.data.PojoParticipant;
import de.starface.ch.processing.routing.api.CallRoutingApi;
import de.starface.ch.routing.agi.api.ConferenceConfig;
import de.starface.ch.routing.agi.enums.SayType;
import de.starface.ch.routing.bo.api.AnnounceType;
import de.starface.ch.routing.bo.api.CallRoutingException;
import de.starface.ch.utils.PhoneNumber;
import de.starface.core.asterisk.config.StarfaceSettingsCache;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.annotation.ComponentField;
import de.starface.integration.uci.java.v30.exceptions.UciException;
import de.starface.integration.uci.java.v30.types.Call;
import de.starface.integration.uci.java.v30.types.RedirectSetting;
import de.starface.integration.uci.java.v30.values.CallState;
import de.starface.integration.uci.java.v30.values.RedirectSettingDestinationType;
import de.starface.integration.uci.java.v30.values.RedirectSettingType;
import lombok.Builder;
import lombok.Getter;

/**
 * A channel is up while a call holds a leg on it. Hanging up the caller's channel ends the whole
 * call; hanging up a called channel drops that leg.
 */
public class ModuleBusinessObject {

    private static final Logger log = LogManager.getLogger(ModuleBusinessObject.class);

    /**
     * The language of a user is the person data entry with this data default id.
     */
    private static final int LANGUAGE_DATA_DEFAULT_ID = 13;

    private static final String SWIFT_DTMF = "SWIFT_DTMF";

    private final Map<String, PojoCall> callsById = new ConcurrentHashMap<>();

    private final Map<String, String> conferenceCallIds = new ConcurrentHashMap<>();

    private final Map<Integer, UserSettings> userSettings = new ConcurrentHashMap<>();

    private final AtomicInteger channelSequence = new AtomicInteger();

    @ComponentField
    private CallRoutingApi callRoutingApi;

    @ComponentField
    private RedirectBusinessObject redirectBusinessObject;

    /**
     * Enters a call that the telephony core has set up.
     */
    public void addCall(PojoCall call) {
        callsById.put(call.getCallId().toString(), call);
    }

    public boolean isChannelUp(String channelName) {
        return getPojoCallByChannelName(channelName) != null;
    }

    /**
     * @return the call with a leg on the channel, or null
     */
    public PojoCall getPojoCallByChannelName(String channelName) {
        return callsById.values().stream().filter(call -> call.getCallLeg(channelName) != null).findFirst().orElse(null);
    }

    /**
     * @return the value of the variable on the channel, or null
     */
    public String getChannelVariable(String channelName, String variableName) {
        PojoCallLeg leg = getPojoCallLegByChannelName(channelName);
        return leg == null ? null : leg.getChannelVariable(variableName);
    }

    /**
     * Does nothing if no call has a leg on the channel.
     */
    public void setChannelVariable(String channelName, String variableName, String value) {
        PojoCallLeg leg = getPojoCallLegByChannelName(channelName);
        if (leg != null) {
            leg.setChannelVariable(variableName, value);
        }
    }

    /**
     * Records the dialplan application on the channel's leg, e.g. "Wait(2)"; nothing without a call.
     */
    public void executeAsteriskApplicationCommand(String channelName, String application, String[] arguments) {
        PojoCallLeg leg = getPojoCallLegByChannelName(channelName);
        if (leg != null) {
            leg.getApplications().add(application + "("
                    + String.join(",", Stream.of(arguments).filter(Objects::nonNull).toList()) + ")");
        }
    }

    public void hangup(String channelName, HangupCause cause) {
        PojoCall call = getPojoCallByChannelName(channelName);
        if (call == null) {
            return;
        }
        log.debug("Hangup of channel {} with cause {}", channelName, cause);
        removeLeg(call, call.getCallLeg(channelName));
    }

    public void hangupCall(String callId) {
        callsById.remove(callId);
    }

    /**
     * Ends the call only if the user is one of its participants.
     */
    public void hangupCall(String callId, int userId) {
        PojoCall call = callsById.get(callId);
        if (call != null && call.getAllCallLegs().stream().anyMatch(leg -> Objects.equals(leg.getParticipantId(), userId))) {
            callsById.remove(callId);
        }
    }

    /**
     * @return the participant of the account: null, as the PBX holds no participants here
     */
    public PojoParticipant getPojoParticipantByAccountId(Integer accountId) {
        return null;
    }

    public PojoCall getPojoCallByCallUUID(UUID callId) {
        return callsById.get(callId.toString());
    }

    /**
     * @return the leg on the channel, or null
     */
    public PojoCallLeg getPojoCallLegByChannelName(String channelName) {
        PojoCall call = getPojoCallByChannelName(channelName);
        return call == null ? null : call.getCallLeg(channelName);
    }

    /**
     * @return the channel of the leg, or null
     */
    public String getChannelNameByCallLegId(UUID callLegId) {
        return legs().filter(leg -> leg.getCallLegId().equals(callLegId)).map(PojoCallLeg::getChannelName).findFirst().orElse(null);
    }

    /**
     * @return the short country of the system, e.g. "DE"
     */
    public String getCountryCodeFromCall(PojoCall call) {
        String countryCode = StarfaceComponentProvider.getInstance().fetch(StarfaceSettingsCache.class).getCountryAreaCode();
        return new PhoneNumber(StringUtils.defaultString(countryCode), "").getShortCountry();
    }

    /**
     * @return whether the address book resolved the caller of the channel's call
     */
    public boolean isCallerResolved(String channelName) {
        return Boolean.TRUE.equals(call(channelName).getCaller().getCallerIdContainer().getAddressBookResolved());
    }

    public void answer(String channelName, int silenceSeconds) {
        leg(channelName).setAnswered(true);
    }

    public void signalBusyAndHangup(String channelName, HangupCause cause, int busySeconds) {
        leg(channelName).getApplications().add("Busy(" + busySeconds + ")");
        hangup(channelName, cause);
    }

    /**
     * The parked leg stays until it is picked up or hung up; the parking timeout is the host's.
     */
    public void parkCall(String channelName, int timeoutSeconds) {
        leg(channelName).setParked(true);
    }

    public boolean isParkedCallLegUp(String channelName) {
        PojoCallLeg leg = getPojoCallLegByChannelName(channelName);
        return leg != null && leg.isParked();
    }

    /**
     * Picks up the parked leg; it leaves its call and joins the call of the picking channel.
     *
     * @return false if no parked leg is on the channel
     */
    public boolean unparkCall(String parkedChannelName, String pickingChannelName) {
        if (!unparkCall(parkedChannelName)) {
            return false;
        }
        PojoCall parkedCall = call(parkedChannelName);
        PojoCallLeg parked = parkedCall.getCallLeg(parkedChannelName);
        PojoCall pickingCall = call(pickingChannelName);
        if (parkedCall != pickingCall) {
            removeLeg(parkedCall, parked);
            pickingCall.getCalled().add(parked);
        }
        return true;
    }

    /**
     * @return false if no parked leg is on the channel
     */
    public boolean unparkCall(String parkedChannelName) {
        PojoCallLeg leg = getPojoCallLegByChannelName(parkedChannelName);
        if (leg == null || !leg.isParked()) {
            return false;
        }
        leg.setParked(false);
        leg.setAnswered(true);
        return true;
    }

    public void setMusicOnHold(String channelName, String mohClass) {
        leg(channelName).setMusicOnHold(mohClass);
    }

    public void echo(String channelName) {
        leg(channelName).getApplications().add("Echo");
    }

    public void sendDtmf(String channelName, String digits, long pauseMillis) {
        leg(channelName).getApplications().add("SendDTMF(" + digits + ")");
    }

    /**
     * Runs SayAlpha, SayPhonetic, SayDigits or SayNumber.
     */
    public void say(String channelName, String text, SayType sayType) {
        leg(channelName).getApplications().add("Say" + StringUtils.capitalize(sayType.name().toLowerCase()) + "(" + text + ")");
    }

    /**
     * Speaks the text; with interrupt 1 a digit that the party presses ends it and is kept in the
     * channel variable SWIFT_DTMF.
     */
    public void starfaceText2Speech(String channelName, String speaker, String text, int wait, int interrupt) {
        PojoCallLeg leg = leg(channelName);
        leg.getApplications().add("Swift(" + speaker + "," + text + ")");
        if (interrupt == 1 && !leg.getDtmfInput().isEmpty()) {
            leg.setChannelVariable(SWIFT_DTMF, leg.getDtmfInput().substring(0, 1));
            leg.setDtmfInput(leg.getDtmfInput().substring(1));
        }
    }

    public String getSwiftDtmfChannelVariable(String channelName) {
        return StringUtils.defaultString(leg(channelName).getChannelVariable(SWIFT_DTMF));
    }

    public void resetSwiftChannelVariable(String channelName) {
        leg(channelName).setChannelVariable(SWIFT_DTMF, "");
    }

    /**
     * Plays the file and reads up to maxDigits digits that the party presses; "#" ends the input.
     *
     * @return the digits, and whether the channel was hung up
     */
    public Pair<String, Boolean> playBackgroundAndGetDtmf(String channelName, String file, int timeoutSeconds, int maxDigits)
            throws CallRoutingException {
        PojoCallLeg leg = getPojoCallLegByChannelName(channelName);
        if (leg == null) {
            return Pair.of("", true);
        }
        leg.getApplications().add("Background(" + file + ")");
        String input = leg.getDtmfInput();
        int end = Math.min(maxDigits, input.length());
        int terminator = input.indexOf('#');
        String digits = input.substring(0, terminator >= 0 && terminator < end ? terminator : end);
        leg.setDtmfInput(input.substring(Math.min(input.length(), digits.length() + (input.startsWith("#", digits.length()) ? 1 : 0))));
        return Pair.of(digits, false);
    }

    /**
     * The recording of the channel goes to the file until stopMonitor; the mode of each start
     * method (mixed, separated, one direction) is the host's.
     */
    public void startMonitor(String channelName, String file, String format) {
        leg(channelName).setMonitorFile(file);
    }

    public void startMonitorInputandOutputWithoutMixing(String channelName, String file, String format) {
        leg(channelName).setMonitorFile(file);
    }

    public void startMonitorSkipInput(String channelName, String file, String format) {
        leg(channelName).setMonitorFile(file);
    }

    public void startMonitorSkipOutput(String channelName, String file, String format) {
        leg(channelName).setMonitorFile(file);
    }

    public void stopMonitor(String channelName) {
        leg(channelName).setMonitorFile(null);
    }

    /**
     * Records the party of the channel to the file until silence or the maximum duration.
     */
    public void startRecording(String channelName, String file, int silenceSeconds, int maxDurationSeconds) {
        leg(channelName).getApplications().add("Record(" + file + ")");
    }

    public void conference(String channelName, String room, ConferenceConfig config) {
        leg(channelName).getApplications().add("ConfBridge(" + room + ")");
    }

    public void voicemail(String channelName, String mailbox, AnnounceType announceType, String dialedExtension) {
        leg(channelName).getApplications().add("VoiceMail(" + mailbox + ")");
    }

    public void voiceMailMain(String channelName, String mailbox, String options) {
        leg(channelName).getApplications().add("VoiceMailMain(" + mailbox + "," + options + ")");
    }

    /**
     * Sends the channel on to the number: it becomes the leg's dialed extension.
     */
    public void redirectToNumber(String channelName, String number) {
        leg(channelName).setDialedExtension(number);
    }

    public void setCalledExtension(UUID callId, UUID callLegId, String extension) {
        getPojoCallByCallUUID(callId).getAllCallLegs().stream().filter(leg -> leg.getCallLegId().equals(callLegId))
                .forEach(leg -> leg.setDialedExtension(extension));
    }

    /**
     * Sets CALLERID(name) on the channel.
     */
    public void setCallerIdName(String channelName, String name, CallerIdType type) {
        leg(channelName).setChannelVariable("CALLERID(name)", name);
    }

    /**
     * Sets CALLERID(num) on the channel.
     */
    public void setCallerIdNumber(String channelName, String number, CallerIdType type) {
        leg(channelName).setChannelVariable("CALLERID(num)", number);
    }

    /**
     * Sets the caller ID of the caller of the channel's call, as a module's.
     *
     * @return the caller's caller ID
     */
    public CallerIdContainer setCallerCallerId(String channelName, String name, String number) {
        CallerIdContainer container = call(channelName).getCallerParticipantCallerId();
        container.setFirstname(name, CallerIdType.MODULE);
        container.setNumber(number, CallerIdType.MODULE);
        return container;
    }

    public void setCallerAccountId(String channelName, int accountId) {
        call(channelName).getCaller().setParticipantId(accountId);
    }

    /**
     * @return false if no call has a leg on the channel
     */
    public boolean setQueueCallerPriorityFromModule(String channelName, int priority) {
        PojoCallLeg leg = getPojoCallLegByChannelName(channelName);
        if (leg != null) {
            leg.setQueuePriority(priority);
        }
        return leg != null;
    }

    /**
     * Dials the number from the channel's call. A number is answered unless it is blank or
     * already has an answered leg in a call (busy); the answered leg joins the call.
     *
     * @return whether the number answered
     */
    public boolean dialNumber(String channelName, String number, String callerName, String callerNumber, int timeoutSeconds,
            Set<String> ignoreModuleInstanceIds) {
        PojoCall call = call(channelName);
        PojoCallLeg leg = answeringLeg(number, 0);
        if (leg == null) {
            return false;
        }
        leg.setDialedExtension(number);
        leg.getCallerIdContainer().setFirstname(callerName, CallerIdType.MODULE);
        leg.getCallerIdContainer().setNumber(callerNumber, CallerIdType.MODULE);
        call.getCalled().add(leg);
        return true;
    }

    /**
     * Rings the phones from the channel's call; the first one that is not in a call answers and
     * joins the call.
     *
     * @return whether a phone answered
     */
    public boolean dialPhones(String channelName, int userId, List<String> phones, int timeoutSeconds,
            Set<String> ignoreModuleInstanceIds, CallerIdContainer callerId) {
        PojoCall call = call(channelName);
        for (String phone : phones) {
            PojoCallLeg leg = answeringLeg(phone, userId);
            if (leg != null) {
                if (callerId != null) {
                    leg.setCallerIdContainer(callerId);
                }
                call.getCalled().add(leg);
                return true;
            }
        }
        return false;
    }

    /**
     * Places a call from the module to the number, as a new call, or as a leg of the call of
     * callerChannelName when that is given. The module gets access to the answered leg.
     *
     * @return the answered leg, or null if the number did not answer
     */
    public UUID placeCallWithNumber(CallRoutingData data, boolean useCallerIdOfCaller, String cancelCallLeg, String callerChannelName) {
        PojoCallLeg leg = answeringLeg(data.getOriginatingIdentifier(), 0);
        if (leg == null) {
            return null;
        }
        leg.setDialedExtension(data.getOriginatingIdentifier());
        if (StringUtils.isNotBlank(callerChannelName)) {
            call(callerChannelName).getCalled().add(leg);
        } else {
            PojoCallLeg module = new PojoCallLeg("Local/module-" + channelSequence.incrementAndGet(), 0, Map.of());
            module.getCallerIdContainer().setFirstname(data.getCallerName(), CallerIdType.MODULE);
            module.getCallerIdContainer().setNumber(data.getCallerNumber(), CallerIdType.MODULE);
            module.setAnswered(true);
            addCall(new PojoCall(UUID.randomUUID(), module, List.of(leg)));
        }
        callRoutingApi.setCurrentModuleAccessTokenToChannel(leg.getChannelName(), data.getModuleAccessToken());
        return leg.getCallLegId();
    }

    /**
     * Places a call from the phone: a new call whose caller is the phone, answered by its user.
     * The module gets access to the phone's leg.
     *
     * @return the phone's leg, or null if the phone is in a call
     */
    public UUID placeCallWithPhone(CallRoutingData data) {
        PojoCallLeg leg = answeringLeg(data.getOriginatingIdentifier(), data.getUserId());
        if (leg == null) {
            return null;
        }
        addCall(new PojoCall(UUID.randomUUID(), leg, List.of()));
        callRoutingApi.setCurrentModuleAccessTokenToChannel(leg.getChannelName(), data.getModuleAccessToken());
        return leg.getCallLegId();
    }

    /**
     * @return the ids of the calls that the user has a leg in
     */
    public List<String> getCallIds(int userId) {
        return callsById.values().stream()
                .filter(call -> call.getAllCallLegs().stream().anyMatch(leg -> Objects.equals(leg.getParticipantId(), userId)))
                .map(call -> call.getCallId().toString()).toList();
    }

    /**
     * @param userId the user whose leg's state is reported, or 0 for the channel's leg
     * @return the call of the channel, or null
     */
    public Call getCallState(String channelName, int userId) {
        PojoCall call = getPojoCallByChannelName(channelName);
        if (call == null) {
            return null;
        }
        PojoCallLeg leg = call.getAllCallLegs().stream().filter(l -> userId > 0 ? Objects.equals(l.getParticipantId(), userId)
                : l.getChannelName().equals(channelName)).findFirst().orElse(call.getCallLeg(channelName));
        CallerIdContainer caller = call.getCallerParticipantCallerId();
        Call state = new Call();
        state.setId(call.getCallId().toString());
        state.setState(leg.isParked() ? CallState.PARKED : leg.isAnswered() ? CallState.CONNECTED : CallState.RINGING);
        state.setCaller(leg == call.getCaller());
        state.setCallerName(caller.getPhoneCallerIdNameForAccountId(userId, true));
        state.setCallerNumber(caller.getPhoneCallerIdNumber(true));
        state.setCalledNumber(call.getCaller().getDialedExtension());
        call.getCalled().stream().findFirst()
                .ifPresent(called -> state.setCalledName(called.getCallerIdContainer().getPhoneCallerIdNameForAccountId(userId, true)));
        state.setChannelNames(call.getAllCallLegs().stream().map(PojoCallLeg::getChannelName).toList());
        state.setRecorded(call.getAllCallLegs().stream().anyMatch(l -> l.getMonitorFile() != null));
        state.setInternalCall(call.getAllCallLegs().stream().allMatch(l -> l.getParticipantId() != null && l.getParticipantId() > 0));
        state.setAccountId(userId > 0 ? String.valueOf(userId) : null);
        return state;
    }

    /**
     * Creates the conference as a call from the user's phone that is in the conference room.
     *
     * @return the name of the conference room
     */
    public String createConference(int userId, String phone) {
        PojoCallLeg leg = answeringLeg(phone, userId);
        if (leg == null) {
            throw new IllegalArgumentException("Phone " + phone + " is in a call");
        }
        String name = "conference-" + userId + "-" + channelSequence.incrementAndGet();
        leg.getApplications().add("ConfBridge(" + name + ")");
        PojoCall call = new PojoCall(UUID.randomUUID(), leg, List.of());
        addCall(call);
        conferenceCallIds.put(name, call.getCallId().toString());
        return name;
    }

    /**
     * Dials the number into the conference that the user created.
     */
    public void callNumberToConference(String number, String conferenceName, int userId) {
        PojoCall call = callsById.get(conferenceCallIds.getOrDefault(conferenceName, ""));
        if (call == null || !Objects.equals(call.getCaller().getParticipantId(), userId)) {
            throw new IllegalArgumentException("No conference " + conferenceName + " of user " + userId);
        }
        PojoCallLeg leg = answeringLeg(number, 0);
        if (leg != null) {
            leg.getApplications().add("ConfBridge(" + conferenceName + ")");
            call.getCalled().add(leg);
        }
    }

    /**
     * @return whether the user has a leg in a call
     */
    public boolean isUserBusy(int userId) {
        return legs().anyMatch(leg -> Objects.equals(leg.getParticipantId(), userId));
    }

    /**
     * @return "IDLE" without a call, "CONNECTED" with an answered leg, else "RINGING"
     */
    public String getTelephonyState(int userId) {
        List<PojoCallLeg> userLegs = legs().filter(leg -> Objects.equals(leg.getParticipantId(), userId)).toList();
        return userLegs.isEmpty() ? "IDLE" : userLegs.stream().anyMatch(PojoCallLeg::isAnswered) ? "CONNECTED" : "RINGING";
    }

    /**
     * @return "BUSY" while the user is in a call, else "FREE"
     */
    public String getCcbsAccountState(int userId) {
        return isUserBusy(userId) ? "BUSY" : "FREE";
    }

    /**
     * @return whether do not disturb is set for the account in the PBX database
     */
    public boolean getDndState(int userId) {
        return Boolean.TRUE.equals(queryValue("SELECT dnd FROM account WHERE id = ?", userId));
    }

    public void setDNDSetting(int userId, boolean dnd) {
        update("UPDATE account SET dnd = ? WHERE id = ?", dnd, userId);
    }

    /**
     * @return "dnd" while do not disturb is set, else "online"
     */
    public String getChatPresence(int userId) {
        return getDndState(userId) ? "dnd" : "online";
    }

    /**
     * Nothing here reads the message, so it is not kept.
     */
    public void setChatPresenceMessage(int userId, String message) {
    }

    public boolean getCallWaitingIndication(int userId) {
        return user(userId).callWaiting;
    }

    public void setCallWaitingIndication(int userId, boolean callWaiting) {
        user(userId).callWaiting = callWaiting;
    }

    public boolean getMwiState(int userId) {
        return user(userId).messageWaiting;
    }

    /**
     * Nothing here reads the avatar, so it is not kept.
     */
    public void setAvatarImage(int userId, String imagePath) {
    }

    /**
     * Makes the phone (by name) the account's primary phone; an unknown phone changes nothing.
     */
    public void setPrimaryPhone(int userId, String phone) {
        update("UPDATE account a SET primarytelephoneid = t.id FROM telephone t WHERE t.telephone = ? AND a.id = ?", phone, userId);
    }

    /**
     * @return whether the account is logged on in the group (false when it is no member)
     */
    public boolean getGroupLogonSetting(int accountId, String groupId) {
        return Boolean.TRUE.equals(queryValue("SELECT loggedon FROM account2parent WHERE accountid = ? AND parentid = ?",
                accountId, Integer.valueOf(groupId)));
    }

    public void setGroupLogonSetting(int accountId, String groupId, boolean loggedOn) {
        update("UPDATE account2parent SET loggedon = ? WHERE accountid = ? AND parentid = ?", loggedOn, accountId, Integer.valueOf(groupId));
    }

    public void setAllGroupLogonSetting(int accountId, boolean loggedOn) {
        update("UPDATE account2parent SET loggedon = ? WHERE accountid = ?", loggedOn, accountId);
    }

    /**
     * @return whether a redirect ALWAYS of the account's own numbers is enabled
     */
    public boolean isRedirectAlwaysActive(int userId) throws UciException {
        return !redirectBusinessObject.getRedirectSettings(userId, RedirectSettingType.ALWAYS, "NON_GROUP", null, true).isEmpty();
    }

    /**
     * Changes the account's redirects of the type (null: all types): enabled is "Enabled",
     * "Disabled" or "Toggle"; a blank destination keeps the destination. Which callers a redirect
     * applies to (calledNumberType) is the host's.
     */
    public void setRedirectSetting(int accountId, RedirectSettingType type, String enabled, String calledNumberType,
            RedirectSettingDestinationType destinationType, String destination) throws UciException {
        for (RedirectSettingType settingType : type == null ? RedirectSettingType.values() : new RedirectSettingType[] { type }) {
            List<RedirectSetting> settings = redirectBusinessObject.getRedirectSettings(accountId, settingType, "NON_GROUP", null, null);
            for (RedirectSetting setting : settings) {
                setting.setEnabled("Toggle".equalsIgnoreCase(enabled) ? !setting.isEnabled() : "Enabled".equalsIgnoreCase(enabled));
                if (StringUtils.isNotBlank(destination)) {
                    setting.setDestinationType(destinationType);
                    setting.setDestination(destination);
                }
            }
            redirectBusinessObject.setRedirectSettings(0, accountId, settings);
        }
    }

    /**
     * A new leg "SIP/<target>-<n>" for the number or phone, answered by the account (0: an
     * external party), or null if the target is blank or has an answered leg already.
     */
    private PojoCallLeg answeringLeg(String target, int accountId) {
        String channelPrefix = "SIP/" + target + "-";
        if (StringUtils.isBlank(target) || legs().anyMatch(leg -> leg.isAnswered() && leg.getChannelName().startsWith(channelPrefix))) {
            return null;
        }
        PojoCallLeg leg = new PojoCallLeg(channelPrefix + channelSequence.incrementAndGet(), Math.max(accountId, 0), Map.of());
        leg.setAnswered(true);
        return leg;
    }

    /**
     * Detaches the leg from its call; the caller's leg takes the whole call with it.
     */
    private void removeLeg(PojoCall call, PojoCallLeg leg) {
        if (call.getCaller() == leg) {
            callsById.remove(call.getCallId().toString());
        } else {
            call.getCalled().remove(leg);
        }
    }

    private Stream<PojoCallLeg> legs() {
        return callsById.values().stream().flatMap(call -> call.getAllCallLegs().stream());
    }

    /**
     * @throws IllegalArgumentException if no call has a leg on the channel
     */
    private PojoCall call(String channelName) {
        PojoCall call = getPojoCallByChannelName(channelName);
        if (call == null) {
            throw new IllegalArgumentException("No call on channel " + channelName);
        }
        return call;
    }

    private PojoCallLeg leg(String channelName) {
        return call(channelName).getCallLeg(channelName);
    }

    /**
     * Sets the channel variables MONITOR_PLAY_ANNOUNCE and MONITOR_RECORD_ANNOUNCE ("true" or
     * "false"), which tell a recording whether to play and record its announcement.
     */
    public void setRecordVariablesOnChannel(String channelName, boolean playAnnounce, boolean recordAnnounce) {
        leg(channelName).setChannelVariable("MONITOR_PLAY_ANNOUNCE", String.valueOf(playAnnounce));
        leg(channelName).setChannelVariable("MONITOR_RECORD_ANNOUNCE", String.valueOf(recordAnnounce));
    }

    public void setCustomRingToneSettingsForChannel(String channelName, CustomizedRingToneSettings settings) {
        leg(channelName).setCustomizedRingToneSettings(settings);
    }

    /**
     * @return the channels of the legs of the account in all calls
     */
    public List<String> getAllChannelsForAccountId(int accountId) {
        return legs().filter(leg -> Objects.equals(leg.getParticipantId(), accountId)).map(PojoCallLeg::getChannelName).toList();
    }

    /**
     * @return the account that forwarded the call to the channel's leg, or null
     */
    public Integer getForwarderAccountIdByChannel(String channelName) {
        return leg(channelName).getForwarderAccountId();
    }

    /**
     * Resolves the number through the address book services of the PBX.
     *
     * @param <T> the caller's container of resolved contacts
     */
    public <T> T resolveIncomingCall(String number, int accountId) {
        return AdressbookRequestResolver.resolveIncomingCall(ExternalNumberUtils.getInstance().convertPhoneNumberToStandard(number),
                accountId, 1000, null, log);
    }

    private UserSettings user(int userId) {
        return userSettings.computeIfAbsent(userId, id -> new UserSettings());
    }

    /**
     * @return the first column of the first row, or null
     */
    private static Object queryValue(String sql, Object... parameters) {
        try {
            List<Object> values = PbxDatabase.firstColumn(sql, parameters);
            return values.isEmpty() ? null : values.get(0);
        } catch (SQLException e) {
            throw new IllegalStateException("Query on the accounts failed", e);
        }
    }

    private static void update(String sql, Object... parameters) {
        try {
            PbxDatabase.update(sql, parameters);
        } catch (SQLException e) {
            throw new IllegalStateException("Update of the accounts failed", e);
        }
    }

    /**
     * @return the language set for the user, or null if none is set
     */
    public String getLanguageOfUserByAccountId(int accountId) {
        String sql = "SELECT pd.value FROM person p JOIN persondata pd ON pd.personid = p.id AND pd.datadefaultid = ? WHERE p.accountid = ?";
        try (Connection con = PbxDatabase.getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, LANGUAGE_DATA_DEFAULT_ID);
            stmt.setInt(2, accountId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            log.error("Reading the language of account " + accountId + " failed", e);
            return null;
        }
    }

    /**
     * The stand-in assistant answers with the text it was sent.
     */
    public String openAiChat(String text, String apiKey, String assistantId) {
        return text;
    }

    public String openAiSpeechToText(File file, String apiKey, String prompt, BigDecimal temperature) throws IOException {
        return ToneSpeech.recognise(file);
    }

    /**
     * @return a temporary WAV file, whatever the format asked (sox tells it by its header); null
     *         for a blank text
     */
    public File openAiTextToSpeech(String text, String format, String voice, String apiKey) throws IOException {
        return ToneSpeech.speak(text, format);
    }

    public String localWhisperSpeechToText(File file, String language, String model) throws IOException {
        return ToneSpeech.recognise(file);
    }

    /**
     * @return a temporary WAV file; null for a blank text
     */
    public File localWhisperTextToSpeech(String text, String voice) throws IOException {
        return ToneSpeech.speak(text, "wav");
    }

    /**
     * What a module may give when it places a call.
     */
    @Getter
    @Builder
    public static class CallRoutingData {
        private int userId;
        private String originatingIdentifier;
        private String callerName;
        private String callerNumber;
        private int timeoutInSeconds;
        private Set<String> ignoreModuleInstanceIds;
        private UUID moduleAccessToken;
        private Boolean outgoing;
    }

    /**
     * The client API's settings of a user that the PBX database does not hold.
     */
    private static class UserSettings {
        private boolean callWaiting = true;
        private boolean messageWaiting;
    }
}
