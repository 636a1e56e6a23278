/*
 * Exposes the timer designer's conversation-scoped TimersForm to the view. execute does no work
 * and always returns "success", so the page renders whatever form setTimer received through @In.
 */
package de.galvimex.starface.module.designer.timer;

import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

public class Control extends ModuleDesignerBijectionBase
{
	private TimersForm timer;

	@Override
	public String execute()
	{
		return "success";
	}

	@In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.timer", nested = true)
	public void setTimer(final TimersForm t)
	{
		timer = t;
	}

	public TimersForm getTimer()
	{
		return timer;
	}
}
