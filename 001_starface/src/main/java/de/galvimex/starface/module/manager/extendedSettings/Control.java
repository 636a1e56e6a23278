/*
 * Web action for ordering the call-processing entry points of each call stage. Its
 * ExtendedSettingsForm is read from and published to session scope through the In and Out
 * annotations. initialize fills the form from the registry, sortPriorities reorders one stage's
 * list in place, resetPriorities restores the loaded order, and savePriorities writes back only
 * the stages whose order changed. Until savePriorities runs, reordering touches only the session
 * form, not the registry.
 */
package de.galvimex.starface.module.manager.extendedSettings;

import de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint.CallStage;
import de.galvimex.starface.module.core.model.entryPoint.EntryPointInfo;
import de.galvimex.starface.module.manager.AbstractModuleManagerControl;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.Out;
import de.galvimex.struts2.interceptors.ScopeType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionMessage;

public class Control extends AbstractModuleManagerControl
{
    private static final Logger log = LogManager.getLogger(Control.class);

    /**
     * Null until setSettingsForm is called, which is why initialize and savePriorities check it.
     */
    private ExtendedSettingsForm _settingsForm;
    /**
     * Enum constant name of the stage to reorder, e.g. PreLineDial, parsed with valueOf.
     */
    private String callStage;
    /**
     * An empty string splits into no ids, so the order stays as it is.
     */
    private String values = "";

    @Override
    public String execute()
    {
        return "success";
    }

    /**
     * With no form nothing is loaded, yet the result is still success.
     */
    public String initialize()
    {
        if (_settingsForm != null)
        {
            _settingsForm.init(moduleRegistry, getLocale());
        }
        return "success";
    }

    @Out(scope = ScopeType.SESSION)
    public ExtendedSettingsForm getSettingsForm()
    {
        return _settingsForm;
    }

    @In(scope = ScopeType.SESSION, create = true)
    public void setSettingsForm(ExtendedSettingsForm form)
    {
        this._settingsForm = form;
    }

    /**
     * Answers with JSON rather than a page. Any exception is caught and reported as a callStage
     * error with succes false, e.g. an unknown or null stage name, a null values string (split
     * returns null), or a stage the form holds no list for.
     */
    public String sortPriorities()
    {
        AGIKernelEntryPoint.CallStage cs = null;
        JSONObject jsonObject = new JSONObject();
        try
        {
            cs = AGIKernelEntryPoint.CallStage.valueOf(callStage);
            String[] snstanceIds = StringUtils.split(values, ",");
            // The form's own list is edited, so the new order stays in the session for a later
            // save.
            List<EntryPointInfo> priorities = _settingsForm.getPrioritiesOfInterest().get(cs);
            Map<String, EntryPointInfo> map = new HashMap<>();
            for (EntryPointInfo entry : priorities)
            {
                map.put(entry.getInstanceId(), entry);
            }
            // Each listed id that is found is moved to the front, in the order of the comma-separated
            // values. Example:
            // [A,B,C] with "C,A" gives [C,A,B]. Unlisted entries keep their relative order after
            // the moved ones. Unknown ids and repeated ids are skipped, because map.remove yields
            // null for them.
            int pos = 0;
            for (int i = 0; i < snstanceIds.length; i++)
            {
                EntryPointInfo entryPointInfo = map.remove(snstanceIds[i]);
                if (entryPointInfo != null && priorities.remove(entryPointInfo))
                {
                    priorities.add(pos++, entryPointInfo);
                }
            }
            jsonObject.put("succes", Boolean.TRUE);
        } catch (Exception e)
        {
            saveError("callStage", new ActionMessage("Unable to set priority on CallStage by value: " + callStage, false));
            jsonObject.put("succes", Boolean.FALSE);
            jsonObject.put("errors", JSONArray.fromObject(getActionErrors()));
        }
        setJSONproperty(jsonObject);
        return "JSON";
    }

    public String resetPriorities()
    {
        _settingsForm.resetPriorities();

        return "success";
    }

    /**
     * List.equals compares the entries in order, so a stage counts as changed when any position
     * differs. The first failure logs, records an error and returns error, and stages persisted
     * before it stay persisted.
     */
    public String savePriorities()
    {
        if (_settingsForm != null)
        {
            for (Entry<CallStage, List<EntryPointInfo>> entry : _settingsForm.getPrioritiesOfInterest().entrySet())
            {
                if (!_settingsForm.getInitialValues().get(entry.getKey()).equals(entry.getValue()))
                {
                    try
                    {
                        moduleRegistry.setEntryPointsPriority(entry.getValue());
                    } catch (Exception e)
                    {
                        log.error("unable to persist priority", e);
                        saveError("moduleManager.extendedSettings", new ActionMessage("module.manager.extendedSettings.error.save"));
                        return "error";
                    }
                }
            }
            return "success";
        } else
        {
            return "error";
        }
    }

    public void setCallStage(String callStage)
    {
        this.callStage = callStage;
    }

    public void setValues(String values)
    {
        this.values = values;
    }
}
