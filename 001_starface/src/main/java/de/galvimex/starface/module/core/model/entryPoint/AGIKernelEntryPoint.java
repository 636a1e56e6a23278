/*
 * Models an entry point tied to one stage of call handling, written to XML by JAXB with the stage
 * as an attribute. The nested CallStage enum pairs each stage with a localization resource key and
 * a short log string. An entry point holds exactly one stage and passes that stage's resource key
 * on through its own getResourceKey.
 */
package de.galvimex.starface.module.core.model.entryPoint;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AGIKernelEntryPoint extends EntryPoint {

    private static final long serialVersionUID = 1L;

    public enum CallStage {
        PreTargetDetermination("de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint.CallStage.PreTargetDetermination", "onCallStarted"),

        PostTargetDetermination("de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint.CallStage.PostTargetDetermination", "always"),
        PostTargetDeterminationIncoming("de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint.CallStage.PostTargetDeterminationIncoming", "onAllIncomingCalls"), 
        PostLineSelection("de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint.CallStage.PostLineSelection", "onOutgoingCalls"), 
        PreLineDial("de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint.CallStage.PreLineDial", "onOutgoingCallsPerUsedLine"), 
        PostPhoneSelection("de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint.CallStage.PostPhoneSelection", "onIncomingCallsToUserOrGroup"),
        CallHangup("de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint.CallStage.CallHangup", "onHangup"),

        EmergencyCall("de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint.CallStage.EmergencyCall", "onEmergencyCall"),

        /**
         * Service is the only constant built with an empty resource key, so callers that look up
         * getResourceKey must allow for that case.
         */
        Service("", "onPhoneNumberCalled"); 

        private final String resourceKey;
        private final String logString;

        private CallStage (String resourceKey, String logString) {
            this.resourceKey = resourceKey;
            this.logString = logString;
        }

        public String getResourceKey() {
            return resourceKey;
        }

        /**
         * Exposes name() in bean-getter form, e.g. "PostLineSelection" for that constant, so
         * templates can read it as a property.
         */
        public String getName() {
            return name();
        }

        public String getLogString() {
            return logString;
        }
}



    /**
     * Defaults to PreTargetDetermination, so a new or unmarshalled entry point with no stage
     * attribute still has a stage.
     */
    private CallStage stage = CallStage.PreTargetDetermination;

    @XmlAttribute
    public CallStage getStage() {
        return stage;
    }

    public void setStage(CallStage stage) {
        this.stage = stage;
    }

    /**
     * Delegates to the current stage; it throws NullPointerException if setStage(null) was called,
     * since nothing guards the field.
     */
    public String getResourceKey() {
        return stage.getResourceKey();
    }

}
