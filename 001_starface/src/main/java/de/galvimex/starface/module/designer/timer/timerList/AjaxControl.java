/*
 * Ajax variant of the timer list actions. Each action runs the base behaviour, then answers with a
 * JSON object instead of a page. The object carries the edited timer's form as "config", one HTML
 * snippet per timer as "list", and the action errors and messages. Validation failures from
 * saveTimer therefore reach the client even though the result is always "success".
 */
package de.galvimex.starface.module.designer.timer.timerList;

import de.galvimex.starface.gui.component.ModuleComponent;
import de.galvimex.starface.module.core.model.entryPoint.TimerEntryPoint;
import de.galvimex.starface.module.designer.timer.TimersForm;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

import org.apache.commons.lang3.StringUtils;

public class AjaxControl extends Control
{

	JsonConfig jsonConfig = new JsonConfig();

	public AjaxControl()
	{
		// These bean properties are left out whenever the edit form is serialised into "config".
		jsonConfig.setExcludes(new String[]
				{ "availableTypes", "time", "type", "timezoneOffset" });
	}

	@Override
	public String execute()
	{
		super.execute();
		setJSONproperty(prepareJSON(timerForm));
		return "success";
	}

	@Override
	public String saveTimer()
	{
		super.saveTimer();
		return execute();
	}

	@Override
	public String createNewTimer()
	{
		super.createNewTimer();
		return execute();
	}

	@Override
	public String removeTimer()
	{
		super.removeTimer();
		return execute();
	}

	@Override
	public String selectTimer()
	{
		super.selectTimer();
		return execute();
	}

	public JSONObject prepareJSON(TimersForm form)
	{
		JSONObject json = new JSONObject();
		// With no timers, the response has no "config" entry, only an empty "list".
		if (!form.getTimerList().getTimers().isEmpty())
		{
			json.put("config",
					JSONObject.fromObject(form.getTimer().getEdit(), jsonConfig));
		}

		String selected = form.getTimer().getEdit().getName();
		List<String> list = new ArrayList<>();
		for (TimerEntryPoint t : form.getTimerList().getTimers())
		{
			ModuleComponent component = new ModuleComponent();
			component.setId(t.getId());
			component.setType("timer");
			component.setCaption(t.getName());
			component
					.setSelected(Boolean.toString(StringUtils.equals(t.getName(), selected)));
			list.add(component.getHTML());
		}
		json.put("list", list);

		json.put("actionErrors", getActionErrors());
		json.put("actionMessages", getActionMessages());

		return json;
	}
}
