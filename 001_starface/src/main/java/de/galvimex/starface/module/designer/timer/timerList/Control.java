/*
 * Actions on the timer list: save the edited timer, and create, remove and select timers, all on
 * the module provided by the base class. The forms arrive through @In from the conversation scope.
 * timerlist holds the entry points, timer is the selected timer's TimerForm, and timerForm is the
 * page form. saveTimer checks the edited name and writes the edit form back into the entry point
 * and its settings before the module is validated. timerName carries the id that remove and select
 * act on.
 */
package de.galvimex.starface.module.designer.timer.timerList;

import de.galvimex.starface.module.core.model.ObjectReference;
import de.galvimex.starface.module.core.model.entryPoint.TimerEntryPoint;
import de.galvimex.starface.module.core.model.resource.TimerSettingsResource;
import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.starface.module.designer.timer.TimersForm;
import de.galvimex.starface.module.designer.timer.timer.TimerForm;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.ActionMessage;

public class Control extends ModuleDesignerBijectionBase
{
	private TimerForm timer;
	private TimerListForm timerlist = new TimerListForm();
	protected TimersForm timerForm;
	private String timerName;

	@Override
	public String execute()
	{
		return dispatch("moduleDesigner.timer");
	}

	public String saveTimer()
	{
		// Returns "error" without saving when the list form or the settings resource is missing.
		if (null != timerlist)
		{
			if (timer.getSettings() != null)
			{
				if (timerlist.getTimers() != null && !timerlist.getTimers().isEmpty())
				{
					// The name must be non-empty and unique among the listed timers. The entry
					// with the same id as the edit form is skipped, so a timer keeping its own
					// name passes.
					if (timer.getEdit().getName() == null
							|| timer.getEdit().getName().length() < 1)
					{
						saveError(
								"moduleDesigner.timer.timer.edit.name",
								new ActionMessage("jsp.module.namemissing", "timerName"));
						return "error";
					}

					final List<TimerEntryPoint> l = timerlist.getTimers();
					for (final TimerEntryPoint e : l)
					{
						if (StringUtils.equals(timer.getEdit().getName(), e.getName())
								&& !StringUtils.equals(timer.getEdit().getId(), e.getId()))
						{
							saveError(
									"moduleDesigner.timer.timer.edit.name",
									new ActionMessage("jsp.module.doubletimername",
											"timerName"));
							return "error";
						}
					}

					timer.getEntryPoint().setName(timer.getEdit().getName());
					if (timer.getEdit().getTimerType().equals("module"))
					{
						timer.getSettings().setStartTime(timer.getEdit().getDate().getTime());
						timer.getSettings().setPeriod(timer.getEdit().getBean().getType());
						// The multiplier is stored as at least 1: an entered 0 or -3 becomes 1,
						// while 4 stays 4.
						final int mul = Math.max(1, timer.getEdit().getBean().getMultiplier());
						timer.getSettings().setMultiplikator(mul);

						timer.getEntryPoint().setFunctionReference(
								timer.getEdit().getFunctionReference(module));
						// A module-driven timer keeps a function reference and drops any variable.
						timer.getEntryPoint().setReferencedVariable(null);
					}
					else if (!StringUtils.isBlank(timer.getEdit().getVariableName()))
					{
						// A variable-driven timer stores both the chosen function and the
						// variable. When the variable name is blank, only the variable is cleared
						// and the existing function reference stays.
						timer.getEntryPoint().setFunctionReference(
								timer.getEdit().getFunctionReference(module));
						timer.getEntryPoint().setReferencedVariable(timer.getEdit().getVariableName());
					}
					else
					{
						timer.getEntryPoint().setReferencedVariable(null);
					}
				}
				else
					timer.resetEditForm();
				return validateModule(dispatch("moduleDesigner.timer"));
			}
		}
		return "error";
	}

	public void setTimerName(final String t)
	{
		timerName = t;
	}

	@In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.timer", nested = true)
	public void setTimerForm(final TimersForm t)
	{
		timerForm = t;
	}

	@In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.timer.timer", nested = true)
	public void setTimer(final TimerForm t)
	{
		timer = t;
	}

	@In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.timer.timerList", nested = true)
	public void setTimerlist(final TimerListForm t)
	{
		timerlist = t;
	}

	public String createNewTimer()
	{
		// The current timer's edits are saved first. An "error" from that save does not stop the
		// new timer from being created.
		if (!timerlist.getTimers().isEmpty())
			saveTimer();

		// Picks the first free name among the module's timer entry points: "NewTimer", then
		// "NewTimer 2", "NewTimer 3", and so on. With "NewTimer" and "NewTimer 2" taken, the loop
		// ends at "NewTimer 3".
		int i = 1;
		String name = "NewTimer";
		while (guiTabExists(name))
		{
			i++;
			name = "NewTimer " + i;
		}

		final TimerEntryPoint newTimer = new TimerEntryPoint();
		newTimer.setName(name);
		timerlist.getTimers().add(newTimer);

		final TimerSettingsResource newTimerSettings = new TimerSettingsResource();
		// The entry point is tied to its settings through the resource id. TimersForm.init and
		// removeTimer both rely on this link.
		newTimer.setReferencedTimer(newTimerSettings.getId());

		// The new timer becomes the edited one, and its edit form gets the module's default
		// function when one exists.
		timerForm.getTimer().init(newTimer, newTimerSettings);
		timerForm.setContentActive(true);
		newTimer.setFunctionReference(module.getDefaultFunctionReference());

		final ObjectReference functionReference = module.getDefaultFunctionReference();
		if (functionReference != null)
		{
			timerForm.getTimer().getEdit().setFunctionName(functionReference.getTargetId());
		}

		module.getResources().add(newTimerSettings);
		module.addEntryPoint(newTimer);

		return dispatch(validateModule("moduleDesigner.timer"));
	}

	private boolean guiTabExists(final String tabName)
	{
		return getTimerEPByName(tabName) != null;
	}

	private TimerEntryPoint getTimerEPByName(final String name)
	{
		if (name != null)
			return module.getTimerEntryPoints()
					.stream()
					.filter(ep -> name.equals(ep.getName()))
					.findFirst()
					.orElse(null);

		return null;
	}

	public String removeTimer()
	{
		for (final TimerEntryPoint t : timerlist.getTimers())
		{
			// Every entry whose id equals timerName is removed together with its settings
			// resource, and the edited entry point is cleared.
			if (StringUtils.equals(t.getId(), timerName))
			{
				module.removeResource(t.getReferencedTimer());
				module.removeEntryPoint(t);
				timer.setEntryPoint(null);
			}
		}
		// Re-reading the module lets TimersForm.init fall back to the first remaining timer.
		moduleDesignerForm.getTimer().init(module);

		return dispatch(validateModule("moduleDesigner.timer"));
	}

	public String selectTimer()
	{
		// Clicking the already selected timer leaves the edit form untouched. Otherwise the first
		// listed timer with that id is loaded, and an unknown id changes nothing.
		if (!timerForm.isTimerSelected(timerName))
			timerlist.getTimers().stream().filter(t -> StringUtils.equals(t.getId(), timerName))
			.findFirst()
			.ifPresent(t -> timerForm.selectTimer(t, module));

		return dispatch("moduleDesigner.timer");
	}
}
