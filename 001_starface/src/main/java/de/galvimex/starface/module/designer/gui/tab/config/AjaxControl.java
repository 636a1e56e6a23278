package de.galvimex.starface.module.designer.gui.tab.config;

import net.sf.json.JSONObject;

public class AjaxControl extends Control {
  @Override
  public String execute() {
    // Without a config form the request ends with "error", as in setName.
    if (super.tabCofigForm == null) {
      return "error";
    }
    // The parent's dispatch result is discarded, and the tab name is returned as JSON.
    super.execute();
    setJSONproperty(new JSONObject().element("name", super.tabCofigForm.getCurrentTab().getName()));
    return dispatch("success");
  }
}
