/*
 * Holds the state of the timer designer page: a module's timer entry points, the timer being
 * edited and whether the edit pane is shown. init reads the list from the module through
 * TimerListForm. It then tries to keep the previously edited timer, matched by its referenced
 * settings id, and falls back to the first timer. Selecting a timer rebuilds TimerForm's edit form
 * from the entry point and the module's settings for it. The name maps read the module stored by
 * init, so init must run before them.
 */
package de.galvimex.starface.module.designer.timer;

import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.entryPoint.TimerEntryPoint;
import de.galvimex.starface.module.designer.timer.timer.TimerForm;
import de.galvimex.starface.module.designer.timer.timerList.TimerListForm;
import de.galvimex.starface.viewhelpers.PaneSliderBean;
import de.galvimex.starface.viewhelpers.PaneSliderForm;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TimersForm extends PaneSliderForm
{
	/**
	 * Whether the edit pane has a timer to show. It is false only after selectFirstAvailableTimer
	 * finds no usable first timer.
	 */
	private boolean contentActive;
	private TimerListForm timerList = new TimerListForm();
	private TimerForm timerForm = new TimerForm();
	private Module module;

	public TimersForm()
	{
		preparePaneSlider();
	}

	@Override
	protected void initPaneSlider(final PaneSliderBean paneSlider)
	{
		paneSlider.setId("moduleDesigner.timer.paneSlider");
		paneSlider.setUrl("/admin/module/designer/timer.control!callback.action");
		paneSlider.setSliderSize(8);
		paneSlider.setActive(true);

		paneSlider.getPane1().setWidth("200px");
		paneSlider.getPane1().setClassName("white borderdark");
		paneSlider.getPane1().setStatic(true);

		paneSlider.getPane2().setClassName("borderdark");
		paneSlider.getPane2().setWidth(null);
	}

	public void init(final Module module)
	{
		final List<TimerEntryPoint> timers = timerList.init(module);

		this.module = module;

		// keep the current selection if its timer is still present
		final TimerEntryPoint currentTimer = timerForm.getEntryPoint();
		TimerEntryPoint selectedTimer = null;
		if (currentTimer != null)
		{
			// There is no break, so if several timers reference the same settings id, the last one
			// in the list wins.
			for (final TimerEntryPoint t : timers)
			{
				if(StringUtils.equals(currentTimer.getReferencedTimer(), t.getReferencedTimer()))
					selectedTimer = t;
			}
		}
		// A matching timer without a name is treated as no match.
		if (selectedTimer == null || selectedTimer.getName() == null)
			selectFirstAvailableTimer(module);
		else
			selectTimer(selectedTimer, module);
	}

	public boolean isContentActive()
	{
		return contentActive;
	}

	public void setContentActive(final boolean c)
	{
		contentActive = c;
	}

	public TimerListForm getTimerList()
	{
		return timerList;
	}

	public TimerForm getTimer()
	{
		return timerForm;
	}

	public void selectFirstAvailableTimer(final Module module)
	{
		final List<TimerEntryPoint> t = timerList.getTimers();

		// Only the first entry is checked. If it has no name, nothing is selected even when later
		// timers have names.
		if (!t.isEmpty() && t.get(0).getName() != null)
		{
			selectTimer(t.get(0), module);
			contentActive = true;
		}
		else
			contentActive = false;
	}

	/**
	 * A null id asks whether nothing is selected; otherwise the id of the edited entry point is
	 * compared.
	 */
	public boolean isTimerSelected(final String timerName)
	{
		if (timerName == null)
			return timerForm.getEntryPoint() == null;

		return StringUtils.equals(timerForm.getEdit().getId(), timerName);
	}

	public void selectTimer(final TimerEntryPoint entryPoint, final Module module)
	{
		if (entryPoint != null)
		{
			// The edit form is replaced first so that values from the previous timer, such as its
			// variable name, do not carry over into this one.
			timerForm.resetEditForm();
			timerForm.init(entryPoint, module.getTimerSettings(entryPoint.getReferencedTimer()));
		}
		// This is set to true even for a null entry point.
		contentActive = true;
	}

	public HashMap<String, String> getFunctionNames()
	{
		final HashMap<String, String> functionlist = new HashMap<>();
		// Maps function id to display name. If two functions share an id, the later one's name is
		// kept.
		for (final Function f : module.getFunctions())
		{
			functionlist.put(f.getId(), f.getName());
		}
		return functionlist;
	}

	public HashMap<String, String> getVariableNames()
	{
		final HashMap<String, String> variables = new HashMap<>();
		// Only input variables of type TIMER_SETTINGS are offered as timer variables.
		for (final Variable v : module.getInputVarByType(VariableType.TIMER_SETTINGS))
		{
			variables.put(v.getId(), v.getName());
		}
		return variables;
	}
}
