/*
 * Fixed lowercase identifiers for core modules such as reporting, web services, LDAP, and the
 * microflow engine and debugger.
 */
package com.dravivo.core.conf;

public class CoreConstants  {

	public static final String REPORTING_MODULE = "reporting";
	public static final String WEBSERVICE_MODULE = "webservice";
	public static final String WEBTOP_MODULE  = "webtop";
	public static final String XML_DATASTORE_MODULE = "xml_datastore";
	public static final String LDAP_MODULE = "ldap";
	public static final String DEBUGGER_MODULE = "microflow_debugger";
	public static final String MICROFLOW_MODULE = "microflow_engine";
}
