/*
 * Writes a TimerComponentForm back into the module. Update looks up the timer settings resource
 * named by the variable's value and creates one if none is found. It copies the start time, period
 * and multiplier from the form's TimerSettingsBean into that resource, then writes name,
 * description, help URL and default value into the TimerSettingsInput. The variable is pointed at
 * a new resource's id only when the module's resources accept it.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.timerComponent;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.timer.TimerSettingsInput;
import de.galvimex.starface.module.core.model.resource.TimerSettingsResource;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ConfigControl;

/**
 * Die Controller-Komponente für die JSP von {@linkplain TimerComponentForm}
 * 
 */
public class Control  extends ConfigControl<TimerComponentForm>
{

    public Control()
    {
    }


    /**
     * Überträgt die Formulareingaben in die Timer-Ressource und in das Komponentenmodell. Existiert noch keine
     * Ressource, wird eine neue angelegt und der Variable zugewiesen.
     * 
     * @return Immer True.
     */
    @Override
    public boolean update()
    {
        /* Lokale Variable referenzieren. */
        Variable variable = componentConfigForm.getConfiguredVariable();
        updateGlobalVariableName(variable, componentConfigForm.getComponentName());

        {
            boolean neu = false;
            // The variable's value serves as the resource id, and a null result means no resource
            // is registered under it yet.
            TimerSettingsResource resource = module.getTimerSettings(variable.getValue());
            if (resource == null)
            {
                neu = true;
                resource = new TimerSettingsResource();
            }

            resource.setStartTime(componentConfigForm.getInputForm().getDate().getTime());
            resource.setPeriod(componentConfigForm.getInputForm().getType());

            // A multiplier below 1, such as 0 or -3, is stored as 1.
            int mul = Math.max(1, componentConfigForm.getInputForm().getMultiplier());
            resource.setMultiplikator(mul);

            // neuen Eintrag hinzufügen
            if (neu && module.getResources().add(resource))
            {
                // Only a newly created resource that the collection accepted is linked here,
                // because an existing resource's id is already held by the variable.
                variable.setValue(resource.getId());
            }
        }

        // ergänzen
        TimerSettingsInput desc = componentConfigForm.getConfiguredComponent();
        desc.setName(componentConfigForm.getComponentName());
        desc.setDescription(componentConfigForm.getComponentDescription());
        desc.setDescriptionURL(componentConfigForm.getComponentHelpUrl());
        desc.setDefaultValue(componentConfigForm.getComponentDefaultValue());

        return true;
    }

}
