/*
 * Ajax variant of the GUI designer action. Each overridden action runs the parent implementation,
 * ignores its result string, and stores a fresh JSON rendering of the form. createNewTab answers
 * with the "JSON" result, the others with "success".
 */
package de.galvimex.starface.module.designer.gui;

/**
 * extended gui designer handling with ajax functionality
 */
public class AjaxControl extends Control
{
    @Override
    public String execute()
    {
        super.execute();
        setJSONproperty(prepareJSON(guiConfigForm));
        return "success";
    }

    @Override
    public String createNewTab()
    {
        super.createNewTab();
        setJSONproperty(prepareJSON(guiConfigForm));
        return "JSON";
    }

    @Override
    public String selectTab()
    {
        super.selectTab();
        setJSONproperty(prepareJSON(guiConfigForm));
        return "success";
    }

    @Override
    public String removeTab()
    {
        super.removeTab();
        setJSONproperty(prepareJSON(guiConfigForm));
        return "success";
    }

    @Override
    public String moveTab()
    {
        super.moveTab();
        setJSONproperty(prepareJSON(guiConfigForm));
        return "success";
    }
}
