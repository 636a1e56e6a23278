/*
 * Backs the detail pane of one timer: the entry point being edited, its settings resource and the
 * EditForm the view binds to, plus a single settings tab. The two-argument init is the entry other
 * classes use. It stores the entry point and resource, then copies name, function or variable
 * reference, id, start date, multiplier and period into the edit form.
 */
package de.galvimex.starface.module.designer.timer.timer;

import de.galvimex.starface.module.core.model.entryPoint.TimerEntryPoint;
import de.galvimex.starface.module.core.model.resource.TimerSettingsResource;
import de.galvimex.starface.module.designer.timer.timer.edit.EditForm;
import de.galvimex.starface.viewhelpers.PaneSliderBean;
import de.galvimex.starface.viewhelpers.PaneSliderForm;
import de.galvimex.starface.viewhelpers.tabs.Tab;
import de.galvimex.starface.viewhelpers.tabs.TabList;

import java.util.Date;

public class TimerForm extends PaneSliderForm
{
	/**
	 * Null when no timer is selected. TimersForm.isTimerSelected(null) tests for this, and
	 * removeTimer clears it.
	 */
	private TimerEntryPoint entryPoint;

	private final TabList tabList;
	private TimerSettingsResource settings = new TimerSettingsResource();
	private EditForm editForm = new EditForm();

	public TimerForm()
	{
		preparePaneSlider();
		tabList = new TabList("/admin/module/designer/timer.timer.edit.control.action");

		Tab tab = new Tab(1);
		tab.setTilesDefName("moduleDesigner.timer.timer.edit");
		tab.setCaptionKey("jsp.module.tab.timerSettings");

		tabList.addTab(tab);
	}

	@Override
	protected void initPaneSlider(final PaneSliderBean paneSlider)
	{
		paneSlider.setId("moduleDesigner.timer.entryPoint.paneSlider");
		paneSlider.setActive(false);
		paneSlider.setVertical(false);

		paneSlider.getPane1().setClassName("white bottomlinedark");
		paneSlider.getPane1().setStatic(true);
		paneSlider.getPane1().setHeight("42px");

		paneSlider.getPane2().setClassName("toplinedark");
		paneSlider.getPane2().setHeight("*");
	}

	public TimerEntryPoint getEntryPoint()
	{
		return entryPoint;
	}

	public void setEntryPoint(final TimerEntryPoint e)
	{
		entryPoint = e;
	}

	public EditForm getEdit()
	{
		return editForm;
	}

	public void resetEditForm()
	{
		editForm = new EditForm();
	}

	public void init(final TimerEntryPoint t)
	{
		editForm.setName(t.getName());

		// Both checks run in order, so an entry point carrying both a function reference and a
		// variable ends with type "gui". With neither, the edit form keeps its earlier type.
		if (t.getFunctionReference() != null)
		{
			editForm.setFunctionName(t.getFunctionReference().getTargetId());
			editForm.setTimerType("module");
		}

		if (t.getReferencedVariable() != null)
		{
			editForm.setVariableName(t.getReferencedVariable());
			editForm.setTimerType("gui");
		}

		editForm.setId(t.getId());

		// A null settings resource leaves date, multiplier and period as they were in the edit
		// form's bean.
		if (settings != null)
		{
			// The start time is used as milliseconds since the epoch, as Date(long) expects.
			// saveTimer writes it back with getTime().
			editForm.getBean().setDate(new Date(settings.getStartTime()));
			editForm.getBean().setMultiplier(settings.getMultiplikator());
		}
		if (settings != null && settings.getPeriod() != null)
			editForm.getBean().setType(settings.getPeriod());
	}

	public TimerSettingsResource getSettings()
	{
		return settings;
	}

	public void setSettings(final TimerSettingsResource s)
	{
		settings = s;
	}

	public void init(final TimerEntryPoint entryPoint, final TimerSettingsResource resource)
	{
		editForm.init(entryPoint);
		this.entryPoint = entryPoint;
		// settings must be assigned before the one-argument init runs, because that method reads
		// it.
		settings = resource;
		init(entryPoint);
	}

	public TabList getTabList()
	{
		return tabList;
	}
}
