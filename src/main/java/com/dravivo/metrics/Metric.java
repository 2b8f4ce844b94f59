package com.dravivo.metrics;

/**
 * Normal class should not implement this interface, it is for examlype meant as a generic for
 *
 * @see Metrics#createTimer(String) for example
 */
public interface Metric {

    /**
     * Builder for constructing metrics. Note that tags added to the builder are not automatically registered to components
     * of this metric. If this is desired this has to manually implemented.
     *
     * @param <T> the type of metric that is built
     */
    interface Builder<T extends Metric> {

        /**
         * Set the description to this metric. This can help understanding the scope of this metric.
         *
         * @param description a short description of the metric.
         * @return the same builder, for chaining
         * @throws IllegalArgumentException if the description is not valid.
         */
        Builder<T> withDescription(String description);

        /**
         * Set a tag on this metric. Multiple tags can be set. There can only be one tag key per metric.
         * Adding a tag with existing key overrides the value set earlier.
         *
         * @param tagName  the name of the tag
         * @param tagValue the value of the tag
         * @return the same builder, for chaining
         * @throws IllegalArgumentException if the tagname or tagValue is not valid
         */
        Builder<T> withTag(String tagName, String tagValue);

        /**
         * Creates the metric using this builder. Each metric may only be built once.
         *
         * @return the build metric
         * @throws IllegalStateException if the metric is already created using this generator.
         */
        T build();


    }
}
