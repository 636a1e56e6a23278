/*
 * Holds the InputGUITab whose settings tab is shown, and init and setCurrentTab both simply
 * replace it.
 */
package de.galvimex.starface.module.designer.gui.tab.config;

import de.galvimex.starface.module.core.model.gui.InputGUITab;

public class ConfigForm {
  private InputGUITab currentTab;

  public void init(InputGUITab tab) {
    currentTab = tab;
  }

  public InputGUITab getCurrentTab() {
    return currentTab;
  }

  public void setCurrentTab(InputGUITab currentTab) {
    this.currentTab = currentTab;
  }
}
