/*
 * Variant of the editor controller for AJAX requests. Each overridden action runs the base
 * behaviour, then stores JSON built from the component tree, one component or the selection size
 * as a property, and returns "success" instead of the iframe result.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor;

import net.sf.json.JSONObject;

/**
 * Component editor for AJAX calls. Instead of the frame execution the result data is being set as json
 * property.
 */
public class AjaxControl extends Control
{
   @Override
   public String execute ()
   {
      componentEditorForm.update();
      setJSONproperty(prepareJSON(super.componentEditorForm.getComponentTree()));
      return "success";
   }

   @Override
   public String loadDefaultComponents ()
   {
      super.loadDefaultComponents();
      // Calls execute so the stored JSON is built from the tree the base method has just filled.
      return execute();
   }



   @Override
   public String multiSelectComponent ()
   {
      super.multiSelectComponent();
      // Replies only with the selection count, e.g. {"size": 3} after three components are
      // selected.
      setJSONproperty(new JSONObject().element("size", componentEditorForm.getComponentTree().getSelectedComponents().size()));
      return "success";
   }

   @Override
   public String rangeSelectComponent ()
   {
      super.rangeSelectComponent();
      setJSONproperty(new JSONObject().element("size", componentEditorForm.getComponentTree().getSelectedComponents().size()));
      return "success";
   }

   public String toggleNestedComponent ()
   {
      boolean displayExtended = componentEditorForm.findComponent(componentId).isDisplayExtended();
      JSONObject data = new JSONObject();
      
      // Builds JSON for the component only when it is about to be expanded; collapsing sends just
      // the flag.
      if (!displayExtended)
      {
         data = prepareJSON(componentEditorForm.findComponent(componentId));
      }
      
      componentEditorForm.findComponent(componentId).setDisplayExtended(!displayExtended);
      // Reread after the toggle so the reply carries the state the component now holds.
      displayExtended = componentEditorForm.findComponent(componentId).isDisplayExtended();
      data.put("displayExtended", displayExtended);
      setJSONproperty(data);
      return "success";
   }
}
