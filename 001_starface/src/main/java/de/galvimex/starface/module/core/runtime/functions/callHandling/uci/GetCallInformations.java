/*
 * Spreads a UCI Call object across separate output variables so that later steps can read its ID,
 * state, parties, timestamps, recording flags, forwarding, conference and consultation data.
 * execute either copies each field from the supplied call or, when no call is given, sets each
 * output to a fixed default. In the copy branch missing timestamps become 0 and a missing forward
 * type becomes an empty string, while the other strings, lists and the image provider id are taken
 * from the call as returned. The constructor's defaults only matter if outputs are read before
 * execute has run.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.starface.integration.uci.java.v30.types.Call;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.ArrayList;
import java.util.List;

@Function(
        name = "Call.getCallInformations",
        description = "Get informations about a uci call."
)

public class GetCallInformations implements IAGIJavaExecutable {

    @InputVar(
            label = "Uci call",
            description = "Uci call",
            type = VariableType.UCI_CALL
    )
    public Call call;

    @OutputVar(
            label = "Id"
    )
    public String uciCallId;

    @OutputVar(
            label = "State"
    )
    public String uciCallState;

    /**
     * Holds getTime() of the call's timestamp, or 0 when the call has none; the connected
     * timestamp below follows the same rule.
     */
    @OutputVar(
            label = "Timestamp",
            type = VariableType.DATE_TIME
    )
    public long uciTimestamp;

    @OutputVar(
            label = "Called number"
    )
    public String uciCalledNumber;

    @OutputVar(
            label = "Called name"
    )
    public String uciCalledName;

    @OutputVar(
            label = "Caller number"
    )
    public String uciCallerNumber;

    @OutputVar(
            label = "Caller name"
    )
    public String uciCallerName;

    @OutputVar(
            label = "Group id"
    )
    public String uciGroupId;

    /**
     * In the copy branch this and the two lists below hold whatever list the call returns; in the
     * no-call branch each is a new empty ArrayList.
     */
    @OutputVar(
            label = "Peer names",
            type = VariableType.LIST
    )
    public List<String> uciPeerNames;

    @OutputVar(
            label = "Channel names",
            type = VariableType.LIST
    )
    public List<String> uciChannelNames;

    @OutputVar(
            label = "Sip call ids",
            type = VariableType.LIST
    )
    public List<String> uciSipCallIds;

    @OutputVar(
            label = "Caller",
            type = VariableType.BOOLEAN
    )
    public boolean uciCaller;

    @OutputVar(
            label = "Connected timestamp",
            type = VariableType.DATE_TIME
    )
    public long uciConnectedTimestamp;

    @OutputVar(
            label = "Recorded",
            type = VariableType.BOOLEAN
    )
    public boolean uciRecorded;

    @OutputVar(
            label = "Recorder",
            type = VariableType.BOOLEAN
    )
    public boolean uciRecorder;

    @OutputVar(
            label = "Record owner",
            type = VariableType.BOOLEAN
    )
    public boolean uciRecordOwner;

    @OutputVar(
            label = "Avatar hash"
    )
    public String uciAvatarHash;

    @OutputVar(
            label = "Doorline dtmf code"
    )
    public String uciDoorlineDtmfCode;

    /**
     * An Integer, so it can be null when taken from a call, while the no-call branch sets it to 0.
     */
    @OutputVar(
            label = "Doorline imageprovider id",
            type = VariableType.NUMBER
    )
    public Integer uciDoorlineImageProviderId;

    @OutputVar(
            label = "Forward type"
    )
    public String uciForwardType;

    @OutputVar(
            label = "Forwarder caller id name"
    )
    public String uciForwarderCallerIdName;

    @OutputVar(
            label = "Forwarder caller id number"
    )
    public String uciForwarderCallerIdNumber;

    @OutputVar(
            label = "Conference room id"
    )
    public String uciConferenceRoomId;

    @OutputVar(
            label = "Conference admin",
            type = VariableType.BOOLEAN
    )
    public boolean uciConferenceAdmin;

    @OutputVar(
            label = "Reference of consultation"
    )
    public String uciReferenceOfConsultation;

    @OutputVar(
            label = "Duration",
            type = VariableType.NUMBER
    )
    public long uciDuration;

    @OutputVar(
            label = "Internal call",
            type = VariableType.BOOLEAN
    )
    public boolean uciInternalCall;

    @OutputVar(
            label = "Consultation call",
            type = VariableType.BOOLEAN
    )
    public boolean uciConsultationCall;

    @OutputVar(
            label = "Jabber id"
    )
    public String uciJabberId;

    @OutputVar(
            label = "Account id"
    )
    public String uciAccountId;

    /**
     * Presets three string outputs to empty; both branches of execute overwrite them, so these
     * values are seen only before execute runs.
     */
    public GetCallInformations(){
        this.uciAvatarHash = "";
        this.uciDoorlineDtmfCode = "";
        this.uciForwarderCallerIdName = "";
    }

    @Override
    public void execute(IAGIRuntimeEnvironment context) throws Exception{
        // Without a call, each output gets a fixed default instead of staying null.
        if(call != null) {
            this.uciCallId = call.getId();
            // The state is exposed through toString(), whereas the forward type below uses the
            // enum constant's name().
            this.uciCallState = call.getState().toString();
            // Example: a call whose timestamp is null yields uciTimestamp 0 instead of
            // dereferencing null.
            if(call.getTimestamp() != null) {
                this.uciTimestamp = call.getTimestamp().getTime();
            }
            else {
                this.uciTimestamp = 0;
            }
            this.uciCalledNumber = call.getCalledNumber();
            this.uciCalledName = call.getCalledName();
            this.uciCallerNumber = call.getCallerNumber();
            this.uciCallerName = call.getCallerName();
            this.uciGroupId = call.getGroupId();
            this.uciPeerNames = call.getPeerNames();
            this.uciChannelNames = call.getChannelNames();
            this.uciSipCallIds = call.getSipCallIds();
            this.uciCaller = call.isCaller();
            if(call.getConnectedTimestamp() != null){
                this.uciConnectedTimestamp = call.getConnectedTimestamp().getTime();
            }
            else {
                this.uciConnectedTimestamp = 0;
            }
            this.uciRecorded = call.isRecorded();
            this.uciRecorder = call.isRecorder();
            this.uciRecordOwner = call.isRecordOwner();
            this.uciAvatarHash = call.getAvatarHash();
            this.uciDoorlineDtmfCode = call.getDoorlineDtmfCode();
            this.uciDoorlineImageProviderId = call.getDoorlineImageProviderId();
            // The forward type may be missing from a call; a null value maps to "" so this output
            // is not null.
            if(call.getForwardType() != null){
                this.uciForwardType = call.getForwardType().name();
            } else {
                this.uciForwardType = "";
            }
            this.uciForwarderCallerIdName = call.getForwarderCallerIdName();
            this.uciForwarderCallerIdNumber = call.getForwarderCallerIdNumber();
            this.uciConferenceRoomId = call.getConferenceRoomId();
            this.uciConferenceAdmin = call.isConferenceAdmin();
            this.uciReferenceOfConsultation = call.getReferenceOfConsultation();
            this.uciDuration = call.getDuration();
            this.uciInternalCall = call.isInternalCall();
            this.uciConsultationCall = call.isConsultationCall();
            this.uciJabberId = call.getJabberId();
            this.uciAccountId = call.getAccountId();
        } else {
            this.uciCallId = "";
            this.uciCallState = "";
            this.uciTimestamp = 0;
            this.uciCalledNumber = "";
            this.uciCalledName = "";
            this.uciCallerNumber = "";
            this.uciCallerName = "";
            this.uciGroupId = "";
            // New empty lists, so list outputs can be iterated without null checks when no call
            // was given.
            this.uciPeerNames = new ArrayList<>();
            this.uciChannelNames = new ArrayList<>();
            this.uciSipCallIds = new ArrayList<>();
            // Unlike the other boolean outputs, uciCaller defaults to true when no call is given.
            this.uciCaller = true;
            this.uciConnectedTimestamp = 0;
            this.uciRecorded = false;
            this.uciRecorder = false;
            this.uciRecordOwner = false;
            this.uciAvatarHash = "";
            this.uciDoorlineDtmfCode = "";
            // Defaults to 0 here, whereas the copy branch may leave this output null.
            this.uciDoorlineImageProviderId = 0;
            this.uciForwardType = "";
            this.uciForwarderCallerIdName = "";
            this.uciForwarderCallerIdNumber = "";
            this.uciConferenceRoomId = "";
            this.uciConferenceAdmin = false;
            this.uciReferenceOfConsultation = "";
            this.uciDuration = 0;
            this.uciInternalCall = false;
            this.uciConsultationCall = false;
            this.uciJabberId = "";
            this.uciAccountId = "";
        }
    }
}
