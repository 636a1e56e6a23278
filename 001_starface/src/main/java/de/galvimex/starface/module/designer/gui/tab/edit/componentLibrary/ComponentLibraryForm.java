/*
 * Holds the state behind the component library panel: the list of domains, the domain the user
 * picked, and a list of wrappers describing the GUI component classes that can be placed. `init`
 * or `selectDomain` fills the wrapper list, and views read it back through the getters or look up
 * one entry by id.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentLibrary;

import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.core.model.gui.InputGUIType;
import de.galvimex.starface.module.ui.InputGUIHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ComponentLibraryForm {
    /**
     * Starts with every `InputGUIType` constant in declaration order, in a mutable list.
     */
    private List<InputGUIType> domains = new ArrayList<>(Arrays.asList(InputGUIType.values()));
    private List<ComponentLibraryWrapper> components = new ArrayList<>();
    /**
     * Until `selectDomain` is called, `DESCRIPTIVE` is reported as selected.
     */
    private InputGUIType selectedDomain = InputGUIType.DESCRIPTIVE;

    public List<ComponentLibraryWrapper> getComponents() {
        return components;
    }

    /**
     * Matches on the canonical class name that `initComponents` stored as the id. It returns the
     * first match, or null when nothing matches; a null id matches only a wrapper whose id is also
     * null.
     */
    public ComponentLibraryWrapper getComponentLibraryWrapper(String id){
        return components.stream().filter(w -> StringUtils.equals(w.getId(), id)).findFirst().orElse(null);
    }

    public List<InputGUIType> getDomains() {
        return domains;
    }

    public InputGUIType getSelectedDomain() {
        return selectedDomain;
    }

    public void init(){
        initComponents();
    }

    /**
     * Clears the list first, so repeated calls never leave duplicates. It then adds one wrapper
     * for each component class of every `InputGUIType`, in enum order. For example, a class
     * `a.b.Foo` becomes id `a.b.Foo` and name `Foo`.
     */
    private void initComponents(){
        components.clear();
        for (InputGUIType type : InputGUIType.values()) {
            for (Class<? extends InputGUIDescriptor> clazz : type.getComponents()) {
                ComponentLibraryWrapper wrapper = new ComponentLibraryWrapper();
                wrapper.setId(clazz.getCanonicalName());
                wrapper.setName(clazz.getSimpleName());
                wrapper.setInfo(InputGUIHelper.getDescription(clazz));
                components.add(wrapper);
            }
        }
    }

    /**
     * Stores the new domain and then rebuilds the wrapper list through `initComponents`.
     */
    public void selectDomain(InputGUIType selectedDomain) {
        this.selectedDomain = selectedDomain;
        initComponents();
    }
}
