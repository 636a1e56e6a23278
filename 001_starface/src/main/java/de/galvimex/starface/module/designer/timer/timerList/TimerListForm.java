/*
 * Keeps the timer entry points shown in the list. init replaces the list with the one the module
 * returns and hands it back, and TimersForm.init uses that list to restore the selection.
 */
package de.galvimex.starface.module.designer.timer.timerList;

import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.entryPoint.TimerEntryPoint;

import java.util.LinkedList;
import java.util.List;

public class TimerListForm
{
	private List<TimerEntryPoint> timers = new LinkedList<>();

	public List<TimerEntryPoint> getTimers()
	{
		return timers;
	}

	public void setTimers(final List<TimerEntryPoint> t)
	{
		timers = t;
	}

	public List<TimerEntryPoint> init(final Module module)
	{
		timers = module.getTimerEntryPoints();
		return timers;
	}
}
