package com.dravivo.model.scheduledevents;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.Date;
import java.util.UUID;

/**
 * A microflow run at a set time, once or repeatedly.
 */
public class ModelScheduledEvent extends ModelElementImpl {

    @ModelProperty(name = "Name")
    private String name;

    @ModelProperty(name = "Documentation")
    private String documentation;

    /**
     * Qualified name of the microflow run.
     */
    @ModelProperty(name = "Microflow")
    private String microflow;

    @ModelProperty(name = "Enabled")
    private boolean enabled;

    /**
     * First run, as wall-clock time in the event's time zone.
     */
    @ModelProperty(name = "StartDateTime")
    private Date startDateTime;

    @ModelProperty(name = "TimeZone")
    private ModelTimeZoneEnum timeZone;

    /**
     * 0 for a single run.
     */
    @ModelProperty(name = "Interval")
    private int interval;

    @ModelProperty(name = "IntervalType")
    private ModelIntervalType intervalType;

    public ModelScheduledEvent(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getName() {
        return name;
    }

    public String getDocumentation() {
        return documentation;
    }

    public String getMicroflow() {
        return microflow;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public ModelTimeZoneEnum getTimeZone() {
        return timeZone;
    }

    public int getInterval() {
        return interval;
    }

    public ModelIntervalType getIntervalType() {
        return intervalType;
    }

    /**
     * The module's name and this document's name joined by a dot, e.g. "MyFirstModule.MyScheduledEvent".
     */
    public String getQualifiedName() {
        return getModule().getName() + "." + name;
    }
}
