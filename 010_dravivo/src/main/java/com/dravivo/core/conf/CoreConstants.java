/*
 * Holds shared module name strings and two masks over an identifier long. The entity id mask keeps
 * the top 16 bits and the sequence mask keeps the low 48, so the two never overlap and together
 * cover all 64 bits.
 */
package com.dravivo.core.conf;

public class CoreConstants {
	public final static String REPORTING_MODULE = "reporting";
	public final static String WEBSERVICE_MODULE = "webservice";
	public final static String WEBTOP_MODULE = "webtop";
	public final static String XML_DATASTORE_MODULE = "xml_datastore";
	public final static String LDAP_MODULE = "ldap";
	public final static String DEBUGGER_MODULE = "microflow_debugger";
	public final static String MICROFLOW_MODULE = "microflow_engine";

	public final static long IDENTIFIER_ENTITY_ID_BITMASK = 0xFFFF000000000000L;
	public final static long IDENTIFIER_OBJECT_SEQUENCE_NUMBER_BITMASK = 0x0000FFFFFFFFFFFFL;
	
	
}
