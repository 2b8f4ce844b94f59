/*
 * Fixed strings naming each subsystem's log node, grouped by area: general core, schemes and
 * model, microflow, external, profiling, and a background job. The class is abstract and holds
 * nothing but these constants, so it serves only as a namespace for the names.
 */
package com.dravivo.core.log;

public abstract class LogManagerConstants {
	
	// General
	  public static final String CACHING = "Caching";
	  public static final String CORE = "Core";
	  public static final String CORE_ACTIONMANAGEMENT = "ActionManager";
	  public static final String OBJECT_MANAGEMENT = "ObjectManagement";
	  // Schemes and Model
	  public static final String MODELSTORE = "ModelStore";
	  public static final String I18NPROCESSOR = "I18NProcessor";
	  public static final String UTIL = "Util";
	  public static final String SCHEME_MANAGEMENT = "SchemeManager";
	  public static final String CONFIGURATION = "Configuration";
	  public static final String CONNECTOR = "Connector";
	  // Microflow
	  public static final String MICROFLOW_ENGINE = "MicroflowEngine";
	  public static final String MICROFLOW_DEBUGGER = "MicroflowDebugger";
	  //External
	  public static final String MODULE = "Module";
	  public static final String WEBSERVICES = "Webservices";
	  // Profiling
	  public static final String PROFILING = "Profiler";    
      public static final String JSON = "JSON";
      // FileDocument Size Population Job
      public static final String FILE_DOCUMENT_SIZES_POPULATE_JOB = "FileDocumentSizesPopulateJob";
}
