package com.dravivo.metrics;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * A timer is used to record the duration of an operation.
 */
public interface Timer extends Metric {

    /**
     * Records the duration to some statistics.
     *
     * @param duration duration the duration to measure
     * @param unit     the unit the value is expressed in
     * @throws IllegalArgumentException if duration is negative
     */
    void record(long duration, TimeUnit unit);

    /**
     * Records the duration the supplier takes to run as an execution time.
     *
     * @param s a supplier for which the duration is measured
     * @param <T> the type of the supplied value
     * @return the value procided by the supplier
     */
    <T> T record(Supplier<T> s);


}
