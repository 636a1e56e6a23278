/*
 * Reads one chosen property from an iFMC phone and returns it as a generic value. execute checks
 * that a phone was given, then a switch on propertyName copies the matching getter result into
 * propertyValue; each of the eight enum constants has its own case. IsActiveNow is the only
 * derived property: it combines the active flag with a check of the phone's schedule against the
 * current time, and each time frame is tested by TimeFrameReadLens.matchingTimeFrame.
 */
package de.galvimex.starface.module.core.runtime.functions.starfaceRest;

import de.starface.rest.fmcPhones.model.FmcPhone;
import de.starface.rest.fmcPhones.model.TimeFrame;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * Function to read fields of an iFMC phone
 */
@Function(description = "Read fields of an iFMC-phone.")
public class FmcPhoneReadLens implements IBaseExecutable {
    @InputVar(label = "iFMC phone", valueByValueAllowed = false)
    public FmcPhone fmcPhone;

    /**
     * The constants are the choices offered for propertyName, and each maps to one getter in
     * execute; a new constant without a matching case would leave propertyValue unchanged, because
     * the switch has no default.
     */
    public static enum PropertyNames {
        FmcId, TelephoneId, CallNumber, CallDelay, Active, IsActiveNow, ConfirmEnabled, TimeFrames
    }

    @InputVar(label = "Property name")
    public PropertyNames propertyName = PropertyNames.FmcId;

    @OutputVar(label = "Property value")
    public Object propertyValue;


    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Check user input
        Validate.notNull(fmcPhone, "iFMC phone is null");

        // Assemble fields
        switch (propertyName)
        {
            case FmcId:
                propertyValue = fmcPhone.getId();
                break;
            case TelephoneId:
                propertyValue = fmcPhone.getTelephoneId();
                break;
            case CallNumber:
                propertyValue = fmcPhone.getNumber();
                break;
            case CallDelay:
                propertyValue = fmcPhone.getDelay();
                break;
            case Active:
                propertyValue = fmcPhone.getActive();
                break;
            case IsActiveNow:
                // The && skips the schedule check when the phone is inactive. For example,
                // active=true with one frame covering now yields true, while active=false yields
                // false without reading the schedule.
                propertyValue = fmcPhone.getActive()
                        && checkForMatchingTimeFrame(fmcPhone.getFmcSchedule(), getCurrentTime());
                break;
            case ConfirmEnabled:
                propertyValue = fmcPhone.getConfirm();
                break;
            case TimeFrames:
                propertyValue = fmcPhone.getFmcSchedule();
                break;
        }

    }

    private boolean checkForMatchingTimeFrame(List<TimeFrame> fmcSchedule, Calendar currentTime) {
        // A phone with no schedule counts as having no matching frame, so IsActiveNow is false for
        // it even when it is active.
        if(fmcSchedule == null)
            return false;
        return fmcSchedule.stream().anyMatch(timeFrame -> TimeFrameReadLens.matchingTimeFrame(timeFrame, currentTime));
    }



    /**
     * Package-private so that a subclass in this package can override it and pin the time that
     * IsActiveNow checks against.
     */
    Calendar getCurrentTime() {
        return Calendar.getInstance();
    }
}
