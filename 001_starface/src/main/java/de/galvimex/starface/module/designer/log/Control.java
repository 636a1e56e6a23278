/*
 * Struts-style action for the module designer's log view. The conversation-scoped LogForm is
 * injected through setLogForm. refresh reloads the form's log list and text, and clearLog empties
 * the selected log before refreshing.
 */
package de.galvimex.starface.module.designer.log;

import de.galvimex.starface.module.core.runtime.log.ILogger;
import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

public class Control extends ModuleDesignerBijectionBase
{
    private LogForm logForm;


    public Control()
    {
    }


    @Override
    public String execute()
    {
        return dispatch("moduleDesigner.log");
    }


    public String refresh()
    {
        // Passes the module and registry held by the base class, so both must be set before this
        // action runs.
        logForm.refresh(super.module, super.moduleRegistry);
        return "moduleDesigner.log.content";
    }


    public String clearLog()
    {
        ILogger log = super.moduleRegistry.getLogForInstance(logForm.getLogId());
        // The lookup can yield null for an id with no logger; then nothing is cleared, but the
        // view is still refreshed.
        if (log != null)
        {
            log.clear();
        }
        refresh();
        return "moduleDesigner.log.content";
    }


    @In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.log", nested = true)
    public void setLogForm(LogForm logForm)
    {
        this.logForm = logForm;
    }
}
