package com.dravivo.metrics;

/**
 * Gauges, Timers and Counters are used to record events during runtime.
 * <p>
 * Normally you do not want to create these Counters, Timers and Guages in every Core.request and/or run.
 */
public interface Metrics {

    /**
     * Creates a counter for an event
     *
     * @param name the name of the counter
     * @return a builder for a new counter
     */
    Metric.Builder<Counter> createCounter(String name);

    /**
     * Creates a timer which can be used to record execution times.
     *
     * @param name the name of the timer
     * @return a builder for a new timer
     */
    Metric.Builder<Timer> createTimer(String name);

    /**
     * Creates a gauge for arbitrary values. To record an increase use {@link Gauge#recordDelta(double)}.
     *
     * @param name the name of the gauge
     * @return a builder for a new gauge
     */
    Metric.Builder<Gauge> createGauge(String name);

    /**
     * Kept only for callers of the deprecated Timers API. New code should build a Timer through
     * createTimer, which returns a builder that may only be built once.
     */
    @Deprecated
    Timers timers();
}
