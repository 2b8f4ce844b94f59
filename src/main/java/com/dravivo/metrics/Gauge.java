package com.dravivo.metrics;

/**
 * Gauges are used to record a single value.
 */
public interface Gauge extends Metric {

    /**
     * Sets the gauge value to value
     *
     * @param value the value to record
     */
    void recordValue(double value);

    /**
     * Increment the gauge value by value.
     *
     * @param value The amount by which the gauge should be incremented (can be negative)
     */
    void recordDelta(double value);
}
