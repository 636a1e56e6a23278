/*
 * Keeps the state of the log view: the selected log id, the size passed to the logger when reading
 * text, the module instances that can be chosen, and the last text read. init resets the size to
 * 100 and then calls refresh. refresh rebuilds the instance list from the registry, settles the
 * selection and reads the text. Between calls the list and text stay as they are, so the getters
 * return what the last refresh found.
 */
package de.galvimex.starface.module.designer.log;

import de.galvimex.commons.datatype.StringPair;
import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.runtime.log.ILogger;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class LogForm
{
    private String logId = "";
    /**
     * Default size handed to ILogger.getLogText; init restores it even after setLogSize changed
     * it.
     */
    private int logSize = 100;
    private final List<StringPair> availableLogs = new LinkedList<StringPair>();
    private String logText = "";


    public void init(Module module, ModuleRegistry moduleRegistry)
    {
        Validate.notNull(module, "module was null");
        Validate.notNull(moduleRegistry, "moduleRegistry was null");
        this.logSize = 100;
        refresh(module, moduleRegistry);
    }


    public void refresh(Module module, ModuleRegistry moduleRegistry)
    {
        // Scan for available logs and add them to the list
        this.availableLogs.clear();
        for (ModuleInstance instance : moduleRegistry.getInstances4Module(module.getId()))
        {
            // Each pair holds the instance id as key and its name as value, so a selected logId is
            // an instance id.
            this.availableLogs.add(new StringPair(instance.getId(), instance.getName()));
        }
        // With no instances, the module id itself becomes the log id and overwrites any earlier
        // choice.
        if (this.availableLogs.isEmpty())
        {
            this.logId = module.getId();
        }
        // If no log is selected, select the first possible
        else if (StringUtils.isBlank(this.logId))
        {
            // Only a blank id is replaced; a non-blank id from an earlier call or from setLogId is
            // kept as is.
            this.logId = this.availableLogs.get(0).getKey();
        }
        // Select a log with the given ID
        ILogger selected = moduleRegistry.getLogForInstance(this.logId);
        // If no logger exists for the id, logText keeps the text from the previous refresh.
        if (selected != null)
        {
            this.logText = selected.getLogText(this.logSize);
        }
    }


    public int getLogSize()
    {
        return this.logSize;
    }


    public void setLogSize(int logSize)
    {
        this.logSize = logSize;
    }


    public String getLogText()
    {
        return this.logText;
    }


    public String getLogId()
    {
        return this.logId;
    }


    public void setLogId(String logId)
    {
        this.logId = logId;
    }


    public List<StringPair> getAvailableLogs()
    {
        return this.availableLogs;
    }
}
