/*
 * Defines public string identifiers for administrative actions, such as configuration updates,
 * database creation, debugger and profiler control, health checks and license handling. Each value
 * is a lowercase word or words joined by underscores, and the class holds nothing but these
 * constants.
 */
package com.dravivo.core.conf;

public class AdminActionConstants {

	public static final String UPDATE_CONFIGURATION = "update_configuration";

	public static final String INITIALIZE = "initialize";

	public static final String CREATE_DB = "create_db";

	public static final String GENERATE_FORMS = "generate_forms";

	public static final String GET_KEYDATA = "get_keydata";

	public static final String SYNC_MODELERAPI = "sync_modelerapi";

	public static final String GET_DDL_COMMANDS = "get_ddl_commands";

	public static final String EXECUTE_DDL_COMMANDS = "execute_ddl_commands";

	public static final String GET_CURRENT_DDL_COMMAND = "get_current_ddl_command";

	public static final String UPDATE_ADMIN_USER = "update_admin_user";

	public static final String CREATE_ADMIN_USER = "create_admin_user";

	public static final String ENABLE_DEBUGGER = "enable_debugger";

	public static final String DISABLE_DEBUGGER = "disable_debugger";

	public static final String GET_DEBUGGER_STATUS = "get_debugger_status";

	public static final String ABOUT = "about";

	public static final String RUNTIME_STATUS = "runtime_status";

	public static final String RUNTIME_STATISTICS = "runtime_statistics";

	public static final String CACHE_STATISTICS = "cache_statistics";

	public static final String GET_LOGGED_IN_USER_NAMES = "get_logged_in_user_names";

	public static final String START_HSQLDB_GUI = "start_hsqldb_gui";

	public static final String START_QUERY_TESTER = "start_query_tester";

	public static final String GET_PROFILER_LOGS = "get_profiler_logs";

	public static final String START_PROFILER = "start_profiler";

	public static final String STOP_PROFILER = "stop_profiler";

	public static final String CHECK_HEALTH = "check_health";

	public static final String GET_LICENSE_INFORMATION = "get_license_information";

	public static final String SET_LICENSE = "set_license";

	/**
	 * The string value is get_current_runtime_requests rather than the constant's own name, so
	 * anything matching on the text must use that value.
	 */
	public static final String GET_CURRENT_EXECUTIONS = "get_current_runtime_requests";

	public static final String INTERRUPT_REQUEST = "interrupt_request";

}
