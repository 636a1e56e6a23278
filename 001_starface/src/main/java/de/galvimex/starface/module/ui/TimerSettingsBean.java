package de.galvimex.starface.module.ui;

import de.galvimex.starface.module.core.model.TimerInterval;

import java.util.Objects;

/**
 * The settings of a timer: its first run (day, month, year, hour, minute as in
 * {@link DateTimeBean}), the period and how many periods lie between two runs.
 */
public class TimerSettingsBean extends DateTimeBean {

	private static final long serialVersionUID = 1L;

	private TimerInterval type = TimerInterval.Once;
	private int multiplier = 1;

	public TimerInterval getType() {
		return type;
	}

	public void setType(TimerInterval type) {
		this.type = type;
	}

	public int getMultiplier() {
		return multiplier;
	}

	public void setMultiplier(int multiplier) {
		this.multiplier = multiplier;
	}

	public TimerInterval[] getAvailableTypes() {
		return TimerInterval.values();
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), type, multiplier);
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && type == ((TimerSettingsBean) obj).type && multiplier == ((TimerSettingsBean) obj).multiplier;
	}
}
