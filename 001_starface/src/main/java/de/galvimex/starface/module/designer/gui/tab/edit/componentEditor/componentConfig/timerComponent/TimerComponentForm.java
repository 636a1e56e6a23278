/*
 * Holds the editing state for a timer component. The constructor copies name, default value,
 * description and help URL from the TimerSettingsInput. If the module has timer settings under the
 * variable's value, it fills a fresh TimerSettingsBean with their start time, period and
 * multiplier; otherwise the bean created with the field is kept. The timer Control reads this bean
 * back in update to write the resource.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.timerComponent;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.timer.TimerSettingsInput;
import de.galvimex.starface.module.core.model.resource.TimerSettingsResource;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ComponentConfigForm;
import de.galvimex.starface.module.ui.InputGUIHelper;
import de.galvimex.starface.module.ui.TimerSettingsBean;

import java.util.Date;

/**
 * Dieses Formular stellt Eigenschaften und Dialogelemente (kurz auch "Field"-Objekte genannt) zur Verfügung um den
 * richtigen Zeitpunkt oder ein Zyklusmuster anzugeben.
 * 
 * 
 */
public class TimerComponentForm  extends ComponentConfigForm<TimerSettingsInput>
{
    /**
     * Starts as an empty bean, so a form for a variable without stored settings still has a bean
     * to edit.
     */
    private TimerSettingsBean inputForm = new TimerSettingsBean();


    public TimerComponentForm(TimerSettingsInput component, de.galvimex.starface.module.core.model.Module module,
            Variable variable, String tileName)
    {
        super(component, variable, tileName);
        
        setComponentName(component.getName());
        setComponentDefaultValue(component.getDefaultValue());
        setComponentDescription(component.getDescription());
        setComponentHelpUrl(component.getDescriptionURL());

        TimerSettingsResource settings = module.getTimerSettings(variable.getValue());
        if( settings != null)
        {
            TimerSettingsBean subform = new TimerSettingsBean();
            // The stored start time is a millisecond count, wrapped in a Date for the bean, which
            // the timer Control turns back into milliseconds with getTime.
            subform.setDate(new Date(settings.getStartTime()));
            subform.setType(settings.getPeriod());
            subform.setMultiplier(settings.getMultiplikator());
            setInputForm(subform);
        }
        
        setShortDescription(InputGUIHelper.getDescription(component.getClass()));
        setLongDescription(InputGUIHelper.getHelptext((Class)component.getClass()));
        
    }


    public TimerSettingsBean getInputForm()
    {
        return inputForm;
    }

    public void setInputForm(TimerSettingsBean inputForm)
    {
        this.inputForm = inputForm;
    }
}
