/*
 * Fixed string names of the runtime's components, kept as public constants so that callers share
 * one spelling. MetaObjectImpl's logger name "SchemeManager" matches SCHEME_MANAGER.
 */
package com.dravivo;

/**
 * The class is abstract and has only static fields, so it serves as a constant holder and is never
 * instantiated directly.
 */
public abstract class ComponentNames {

    public static final String CACHING = "Caching";
    public static final String CORE = "Core";
    public static final String ACTION_MANAGER = "ActionManager";
    public static final String MODEL_STORE = "ModelStore";
    public static final String I18N_PROCESSOR = "I18NProcessor";
    public static final String UTIL = "Util";
    public static final String SCHEME_MANAGER = "SchemeManager";
    public static final String CONFIGURATION = "Configuration";
    public static final String CONNECTOR = "Connector";
    public static final String MICROFLOW_ENGINE = "MicroflowEngine";
    public static final String MICROFLOW_DEBUGGER = "MicroflowDebugger";
    public static final String MODULE = "Module";
    public static final String WEBSERVICES = "Webservices";
    public static final String PROFILER = "Profiler";
    public static final String JSON = "JSON";

}
