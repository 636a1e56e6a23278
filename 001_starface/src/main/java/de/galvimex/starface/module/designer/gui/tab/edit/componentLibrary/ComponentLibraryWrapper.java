package de.galvimex.starface.module.designer.gui.tab.edit.componentLibrary;

import lombok.Getter;
import lombok.Setter;

/**
 * One input component of the GUI library: the class name of its descriptor (the id that
 * addComponent instantiates), its short name and its description.
 */
@Getter
@Setter
public class ComponentLibraryWrapper {
    private String id;
    private String name;
    private String info;
}
