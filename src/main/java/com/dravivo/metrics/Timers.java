package com.dravivo.metrics;

import java.util.Map;

/**
 *
 * Class for recording execution times of a certain aspect of your system.
 * @deprecated will be removed, please use {@link Metrics} instead.
 */
@Deprecated
public interface Timers {

	/**
	 * Records the execution time of an operation
	 * @param name the name of the metric this execution time is related to.
	 * @param time the execution time
	 */
	void recordExecutionTime(String name, long time);

	/**
	 * Records the execution time of an operation
	 * @param name the name of the metric this execution time is related to.
	 * @param time the execution time.
	 * @param weight weight of the measurement (1 for regular measurement)
	 */
	void recordExecutionTime(String name, long time, double weight);

	/**
	 * Records the execution time of an operation, with meta data
	 * @param name the name of the metric this execution time is related to.
	 * @param time the execution time
	 * @param meta a key-value map for additional data to be stored
	 */
	void recordExecutionTime(String name, long time, Map<String, String> meta);

	/**
	 * Records the execution time of an operation, with meta data
	 * @param name the name of the metric this execution time is related to.
	 * @param time the execution time.
	 * @param weight weight of the measurement (1 for regular measurement)
	 * @param meta a key-value map for additional data to be stored
	 */
	void recordExecutionTime(String name, long time, double weight, Map<String, String> meta);

	/**
	 * Records the execution time of an operation
	 * @param name the name of the metric this execution time is related to.
	 * @param executionTime the execution time
	 */
	default void time(String name, long executionTime) {
		// The time overloads only delegate to the matching recordExecutionTime overload. An
		// implementation needs to provide just the four abstract methods, and these keep working
		// unchanged.
		recordExecutionTime(name, executionTime);
	}

	/**
	 * Records the execution time of an operation
	 * @param name the name of the metric this execution time is related to.
	 * @param executionTime the execution time.
	 * @param weight weight of the measurement (1 for regular measurement)
	 */
	default void time(String name, long executionTime, double weight) {
		// A weight of 1 counts as a regular measurement. The value is passed through as given,
		// without any check for zero or negative weights.
		recordExecutionTime(name, executionTime, weight);
	}

	/**
	 * Records the execution time of an operation, with meta data
	 * @param name the name of the metric this execution time is related to.
	 * @param executionTime the execution time
	 * @param meta a key-value map for additional data to be stored
	 */
	default void time(String name, long executionTime, Map<String, String> meta) {
		// The meta map is handed over as the same reference, not copied, so any validation of its
		// keys and values is left to the implementation.
		recordExecutionTime(name, executionTime, meta);
	}

	/**
	 * Records the execution time of an operation, with meta data
	 * @param name the name of the metric this execution time is related to.
	 * @param executionTime the execution time.
	 * @param weight weight of the measurement (1 for regular measurement)
	 * @param meta a key-value map for additional data to be stored
	 */
	default void time(String name, long executionTime, double weight, Map<String, String> meta) {
		// This passes both weight and meta, so it maps onto the only abstract overload that
		// carries every optional argument.
		recordExecutionTime(name, executionTime, weight, meta);
	}

}
