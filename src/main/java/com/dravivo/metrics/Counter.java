package com.dravivo.metrics;

/**
 * A counter for recording occurrences of an event.
 * If possible prefer this over a {@link Gauge} or a {@link Timer}.
 */
public interface Counter extends Metric {

    /**
     * Increment the counter by 1
     */
    void increment();

    /**
     * Increment the counter by value.
     *
     * @param value The value with which to increment (can be negative)
     */
    void increment(double value);

}
