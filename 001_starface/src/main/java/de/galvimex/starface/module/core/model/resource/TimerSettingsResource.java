/*
 * Holds timer settings as a resource written to a "timer" XML element with startTime, period and
 * multiplikator as attributes; its runtime value is the id, not these settings.
 */
package de.galvimex.starface.module.core.model.resource;

import de.galvimex.starface.module.core.model.TimerInterval;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "timer")
public class TimerSettingsResource extends Resource {
    private static final long serialVersionUID = 1L;
    private long startTime;
    private int multiplikator;
    /**
     * period defaults to Once, so a timer read without a period attribute keeps that value.
     */
    private TimerInterval period = TimerInterval.Once;

    @XmlAttribute
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @XmlAttribute
    public TimerInterval getPeriod() {
        return period;
    }

    public void setPeriod(TimerInterval period) {
        this.period = period;
    }

    @XmlAttribute
    public int getMultiplikator() {
        return multiplikator;
    }

    public void setMultiplikator(int multiplikator) {
        this.multiplikator = multiplikator;
    }

    @Override
    public Object getRuntimeValue() {
        return getId();
    }
}
