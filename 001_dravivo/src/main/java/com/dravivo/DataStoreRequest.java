package com.dravivo;

/**
 * A request a data store answers with a data set.
 */
public abstract class DataStoreRequest {
}
