package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.singleValueComponent;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ComponentConfigForm;
import de.galvimex.starface.module.ui.InputGUIHelper;

/**
 * Formular/Bean für die Konfiguration von einem Komponente, die nur einen einzelnen Wert in einem Eingabeformular
 * darstellt. Als Komponente wird {@linkplain InputGUIDescriptor} benötigt.
 * 
 */
public class SingleValueComponentForm<I extends InputGUIDescriptor>  extends ComponentConfigForm<I> 
{
    /**
     * Konstruktor mit allen benötigten Modell Daten. Zu Beginn werden die Member dieses Objektes mit den Daten
     * aus den übergebenen Daten initialisiert.
     * 
     * @param component
     *            Das Modell (Konfigurationsobjekt) der Komponente, die gerade mit diesem Objekt bearbeitet werden soll.
     * @param variable
     *            Die Variable, die die Komponente repräsentiert (Modell).
     * @param tileName
     *            Der Name des Kacheltypen, zu dem die Komponente gehört
     */
    public SingleValueComponentForm(I component, Variable variable, String tileName)
    {
        // The base class gets the component and variable first. The setters below then copy the
        // descriptor's current values into the form fields.
        super(component, variable,tileName);
        
        setComponentName(component.getName());
        setComponentDefaultValue(component.getDefaultValue());
        setComponentDescription(component.getDescription());
        setComponentHelpUrl(component.getDescriptionURL());        
        // Both texts are looked up by the descriptor's runtime class, so a subclass of
        // InputGUIDescriptor yields its own texts rather than those of the declared type.
        setShortDescription(InputGUIHelper.getDescription(component.getClass()));
        // The raw Class cast drops the generic type of getClass() for this call.
        setLongDescription(InputGUIHelper.getHelptext((Class)component.getClass()));

    }

}
