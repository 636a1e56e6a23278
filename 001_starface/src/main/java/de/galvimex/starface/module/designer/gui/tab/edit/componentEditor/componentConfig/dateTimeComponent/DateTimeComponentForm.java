/*
 * Holds the editable settings of a DateTimeInput descriptor: the constructor copies name, default
 * value, description and help URL, then turns the default value into a DateTimeBean whose date the
 * dateTimeComponent Control reads back in update. Help text comes from InputGUIHelper by the
 * component's runtime class.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.dateTimeComponent;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.date.DateTimeInput;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ComponentConfigForm;
import de.galvimex.starface.module.ui.DateTimeBean;
import de.galvimex.starface.module.ui.InputGUIHelper;

import java.util.Date;

public class DateTimeComponentForm extends ComponentConfigForm<DateTimeInput> {
    /**
     * Date picker state; the bean made on creation is replaced in the constructor by one holding
     * the parsed default.
     */
    private DateTimeBean inputForm;

    public DateTimeComponentForm(DateTimeInput component, Variable variable, String tileName) {
        super(component, variable, tileName);
        this.inputForm = new DateTimeBean();
        this.setComponentName(component.getName());
        this.setComponentDefaultValue(component.getDefaultValue());
        this.setComponentDescription(component.getDescription());
        this.setComponentHelpUrl(component.getDescriptionURL());

        // default value is a millisecond timestamp; fall back to the epoch if it can't be parsed
        Long timestamp = null;
        try{
            // A default of "1000" gives one second past the epoch; null or non-numeric text makes
            // parseLong throw.
            timestamp = Long.parseLong(component.getDefaultValue());
        }catch (Exception e) {
            timestamp = 0L;
        }

        if(timestamp != null){
            DateTimeBean subform = new DateTimeBean();
            subform.setDate(new Date(timestamp));
            this.setInputForm(subform);
        }
        this.setShortDescription(InputGUIHelper.getDescription(component.getClass()));
        this.setLongDescription(InputGUIHelper.getHelptext(component.getClass()));
    }

    public DateTimeBean getInputForm(){
        return inputForm;
    }

    public void setInputForm(DateTimeBean inputForm){
        this.inputForm = inputForm;
    }
}
