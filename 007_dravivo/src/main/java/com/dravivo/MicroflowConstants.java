/*
 * Defines fixed string values used as names: identifiers for kinds of microflow actions, keys for
 * action settings, and a few further names. The interface holds only constants and declares no
 * methods.
 */
package com.dravivo;

public interface MicroflowConstants {

	/**
	 * Identifiers for the kinds of microflow actions and other microflow parts; each value is the
	 * constant's name in CamelCase form, e.g. JAVA_ACTION_TYPE is "JavaAction".
	 */
	public static final String JAVA_ACTION_TYPE = "JavaAction";
	public static final String SUB_MICROFLOW_TYPE = "SubMicroflow";
	public static final String DOWNLOAD_FILE_TYPE = "DownloadFile";
	public static final String SEND_TEXT_MESSAGE_TYPE = "SendTextMessage";
	public static final String SHOW_FORM_TYPE = "ShowForm";
	public static final String CLOSE_FORM_TYPE = "CloseForm";
	public static final String ADD_VALIDATION_FEEDBACK_TYPE = "AddValidationFeedback";
	public static final String CALL_WEBSERVICE_TYPE = "CallWebservice";
	public static final String IMPORT_XML_TYPE = "ImportXML";
	public static final String AGGREGATE_TYPE = "Aggregate";
	public static final String AGGREGATE_USING_DATABASE_TYPE = "AggregateUsingDatabase";
	public static final String LIST_OPERATION_TYPE = "ListOperation";
	public static final String CHANGE_LIST_TYPE = "ChangeList";
	public static final String CREATE_TYPE = "Create";
	public static final String CREATE_AND_CHANGE_TYPE = "CreateAndChange";
	public static final String CHANGE_TYPE = "Change";
	public static final String COMMIT_TYPE = "Commit";
	public static final String DELETE_TYPE = "Delete";
	public static final String RETRIEVE_FROM_CACHE_TYPE = "RetrieveFromCache";
	public static final String RETRIEVE_BY_XPATH_TYPE = "RetrieveByXPath";
	public static final String CAST_TYPE = "Cast";
	public static final String ROLLBACK_TYPE = "Rollback";
	public static final String CREATE_VARIABLE_TYPE = "CreateVariable";
	public static final String CHANGE_VARIABLE_TYPE = "ChangeVariable";
	public static final String GATEWAY_TYPE = "Gateway";
	public static final String NESTED_LOOPED_MICROFLOW_TYPE = "NestedLoopedMicroflow";
	/**
	 * This key name sits among the type identifiers but ends in KEY; its value follows the same
	 * CamelCase pattern as the type names around it.
	 */
	public static final String ITERABLE_ELEMENT_VARIABLE_NAME_KEY = "IterableElementVariableName";
	public static final String LOG_MESSAGE_TYPE = "LogMessage";

	/**
	 * Names of settings, in lowerCamelCase, e.g. ACTION_NAME_KEY is "actionName"; a lookup by one
	 * of these names must use the exact string, since the values differ only by case and spelling.
	 */
	public static final String ACTION_NAME_KEY = "actionName";
	public static final String JAVA_ACTION_PARAMETERS_KEY = "javaActionParameters";
	public static final String PARAMETER_MAPPING_KEY = "parameterMapping";
	public static final String RETURN_TYPE_KEY = "returnType";
	public static final String WSDL_TARGET_NAMESPACE_KEY = "wsdlTargetNamespace";
	/**
	 * Holds the same string as WSDL_TARGET_NAMESPACE_KEY, so a lookup under either constant finds
	 * the same entry.
	 */
	public static final String WSDL_TARGET_NAMESPACE_ALT_KEY = "wsdlTargetNamespace";
	public static final String RESULT_HANDLING_KEY = "resultHandling";
	public static final String WSDL_FILE_NAME_KEY = "wsdlFileName";
	public static final String PARAMETER_VARIABLE_NAME_KEY = "parameterVariableName";
	public static final String RETURN_VALUE_MAPPING_KEY = "returnValueMapping";
	public static final String USE_HTTP_AUTHENTICATION_KEY = "useHttpAuthentication";
	public static final String MAPPING_IDENTIFIER_KEY = "mappingIdentifier";
	public static final String AGGREGATE_FUNCTION_KEY = "aggregateFunction";
	public static final String ATTRIBUTE_NAME_KEY = "attributeName";
	public static final String OBJECT_TYPE_KEY = "objectType";
	public static final String XPATH_CONSTRAINT_KEY = "xpathConstraint";
	/**
	 * The value's last word is lowercase ("Actiontype"), so it must be matched exactly as written
	 * and not by the constant's spelling.
	 */
	public static final String CHANGE_LIST_ACTION_TYPE_KEY = "changeListActiontype";
	public static final String EXPRESSION_KEY = "expression";
	public static final String LIST_OPERATION_TYPE_KEY = "listOperationType";
	public static final String COMMIT_TYPE_KEY = "commitType";
	public static final String CHANGES_KEY = "changes";
	public static final String REFRESH_IN_CLIENT_KEY = "refreshInClient";
	public static final String FROM_CACHE_KEY = "fromCache";
	public static final String META_OBJECT_KEY = "metaObject";
	public static final String SORT_KEY = "sort";
	public static final String SINGLE_OBJECT_KEY = "singleObject";
	public static final String ASSOCIATION_NAME_KEY = "associationName";
	public static final String LIMIT_EXPRESSION_KEY = "limitExpression";
	public static final String OFFSET_EXPRESSION_KEY = "offsetExpression";
	public static final String DATA_TYPE_KEY = "dataType";
	public static final String VARIABLE_NAME_KEY = "variableName";
	public static final String INITIAL_VALUE_KEY = "initialValue";
	public static final String EXCLUSIVE_SPLIT_TYPE_KEY = "exclusiveSplitType";
	public static final String RULE_EXPRESSION_KEY = "ruleExpression";
	public static final String MICROFLOW_STRUCTURE_KEY = "microflowStructure";
    /**
     * These three keys carry the settings that LogMessageMicroflowAction gets from the factory as
     * constructor arguments: level, node and whether to include the latest stack trace.
     */
    public static final String LEVEL_KEY = "level";
    public static final String NODE_KEY = "node";
    public static final String INCLUDE_LATEST_STACK_TRACE_KEY = "includeLatestStackTrace";

	/**
	 * Four further names; only the gateway output name begins with a $ sign, the others are plain
	 * lowerCamelCase.
	 */
	public static final String GATEWAY_OUTPUT_KEY = "$gatewayOutput";
	public static final String CURRENT_USER_KEY = "currentUser";
	public static final String LATEST_ERROR_KEY = "latestError";
	public static final String LATEST_SOAP_FAULT_KEY = "latestSoapFault";

}
