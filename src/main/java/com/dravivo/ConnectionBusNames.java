/*
 * Logger names for the connection bus: a root name plus per-area names built by appending a
 * suffix, so RETRIEVE_LOGGER_NAME is "ConnectionBus_Retrieve".
 */
package com.dravivo;

public class ConnectionBusNames {
    public static final String ROOT_LOGGER_NAME = "ConnectionBus";
    public static final String MAPPING_LOGGER_NAME = ROOT_LOGGER_NAME + "_Mapping";
    public static final String RETRIEVE_LOGGER_NAME = ROOT_LOGGER_NAME + "_Retrieve";
    public static final String SECURITY_LOGGER_NAME = ROOT_LOGGER_NAME + "_Security";
    public static final String UPDATE_LOGGER_NAME = ROOT_LOGGER_NAME + "_Update";
    public static final String QUERIES_LOGGER_NAME = ROOT_LOGGER_NAME + "_Queries";
    public static final String SYNCHRONIZE_LOGGER_NAME = ROOT_LOGGER_NAME + "_Synchronize";
    public static final String VALIDATION_LOGGER_NAME = ROOT_LOGGER_NAME + "_Validation";
}
