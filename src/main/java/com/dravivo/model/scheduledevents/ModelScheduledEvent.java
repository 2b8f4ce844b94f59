/*
 * Module document describing a scheduled event: which microflow it runs, when it first starts and
 * in which time zone, and how often it repeats, as an interval count times an interval unit.
 */
package com.dravivo.model.scheduledevents;

import com.dravivo.model.projects.ModelModuleDocument;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.Date;
import java.util.UUID;

/**
 * A scheduled event document: runs a microflow from a start date/time, once (interval 0) or every
 * interval.
 */
public class ModelScheduledEvent extends ModelModuleDocument {

    @ModelProperty(name = "Documentation")
    private String documentation;

    /**
     * The microflow to run, stored as a name string rather than as a reference to the microflow
     * element.
     */
    @ModelProperty(name = "Microflow")
    private String microflow;

    @ModelProperty(name = "StartDateTime")
    private Date startDateTime;

    @ModelProperty(name = "TimeZone")
    private ModelTimeZoneEnum timeZone;

    /**
     * Counted in units of intervalType: 15 with MINUTE gives a run every fifteen minutes, and 2
     * with WEEK a run every two weeks.
     */
    @ModelProperty(name = "Interval")
    private int interval;

    @ModelProperty(name = "IntervalType")
    private ModelIntervalType intervalType;

    public ModelScheduledEvent(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getDocumentation() {
        return documentation;
    }

    public String getMicroflow() {
        return microflow;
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
}
