/*
 * String names shared across the microflow engine: names of actions, names of action attributes,
 * and internal variable names kept in a microflow's scope. Interface fields are implicitly public
 * static final, and as compile-time constants their values are copied into every class that uses
 * them. A changed value therefore takes effect only after those classes are recompiled, and any
 * code or stored data comparing against the old literal stops matching.
 */
package com.dravivo.modules.microflowengine.actions.impl;

public interface MicroflowActionConstants {
	// names of all actions
	public static final String JAVA_ACTION = "JavaAction";
	public static final String SUB_MICROFLOW = "SubMicroflow";
	public static final String DOWNLOAD_FILE = "DownloadFile";
	public static final String SEND_TEXT_MESSAGE = "SendTextMessage";
	public static final String SHOW_FORM = "ShowForm";
	public static final String CLOSE_FORM = "CloseForm";
	public static final String ADD_VALIDATION_FEEDBACK = "AddValidationFeedback";
	public static final String CALL_WEBSERVICE = "CallWebservice";
	public static final String IMPORT_XML = "ImportXML";
	public static final String AGGREGATE = "Aggregate";
	public static final String AGGREGATE_DATABASE = "AggregateUsingDatabase";
	public static final String LIST_OPERATION = "ListOperation";
	public static final String CHANGE_LIST = "ChangeList";

	public static final String CREATE = "Create";
	public static final String CREATE_AND_CHANGE = "CreateAndChange";
	public static final String CHANGE = "Change";
	public static final String COMMIT = "Commit";
	public static final String DELETE = "Delete";
	public static final String RETRIEVE_FROM_CACHE = "RetrieveFromCache";
	public static final String RETRIEVE_BY_XPATH = "RetrieveByXPath";
	public static final String CAST = "Cast";
	public static final String ROLLBACK = "Rollback";

	public static final String CREATE_OR_CHANGE_VARIABLE = "CreateOrChangeVariable";
	public static final String CREATE_VARIABLE = "CreateVariable";
	public static final String CHANGE_VARIABLE = "ChangeVariable";

	/**
	 * MicroflowImpl and Flow recognise gateways and nested loops by action class (GatewayAction,
	 * NestedLoopedMicroflowAction), not by these strings.
	 */
	public static final String GATEWAY = "Gateway";
	public static final String NESTED_LOOPED_MICROFLOW = "NestedLoopedMicroflow";
	public static final String ITERABLE_ELEMENT_VARIABLE_NAME = "IterableElementVariableName";

	public static final String LOG_MESSAGE = "LogMessage";

	// names of attributes of actions
	public static final String ACTION_NAME = "actionName";
	public static final String JAVA_ACTION_PARAMETERS = "javaActionParameters";
	public static final String PARAMETER_MAPPING = "parameterMapping";
	public static final String RETURN_TYPE = "returnType";
	public static final String SOAP_REQUEST_INFO = "wsdlTargetNamespace";
	public static final String WSDL_TARGET_NAMESPACE = "wsdlTargetNamespace";
	public static final String RESULT_HANDLING = "resultHandling";
	public static final String WSDL_FILE_NAME = "wsdlFileName";
	public static final String PARAMETER_VARIABLE_NAME = "parameterVariableName";
	public static final String RETURN_VALUE_MAPPING = "returnValueMapping";
	public static final String USE_HTTP_AUTHENTICATION = "useHttpAuthentication";
	public static final String MAPPING_IDENTIFIER = "mappingIdentifier";

	public static final String AGGREGATE_FUNCTION = "aggregateFunction";
	public static final String ATTRIBUTE_NAME = "attributeName";
	public static final String OBJECT_TYPE = "objectType";
	public static final String XPATH_CONSTRAINT = "xpathConstraint";

	public static final String CHANGE_LIST_ACTIONTYPE = "changeListActiontype";

	public static final String EXPRESSION = "expression";
	public static final String LIST_OPERATION_TYPE = "listOperationType";

	public static final String COMMIT_TYPE = "commitType";
	public static final String CHANGES = "changes";
	public static final String REFRESH_IN_CLIENT = "refreshInClient";
	public static final String FROM_CACHE = "fromCache";
	public static final String META_OBJECT = "metaObject";
	public static final String SORT = "sort";
	public static final String SINGLE_OBJECT = "singleObject";
	public static final String ASSOCIATION_NAME = "associationName";
	public static final String LIMIT_EXPRESSION = "limitExpression";
	public static final String OFFSET_EXPRESSION = "offsetExpression";

	public static final String DATA_TYPE = "dataType";
	public static final String VARIABLE_NAME = "variableName";
	public static final String INITIAL_VALUE = "initialValue";

	public static final String EXCLUSIVE_SPLIT_TYPE = "exclusiveSplitType";
	public static final String RULE_EXPRESSION = "ruleExpression";

	public static final String MICROFLOW_STRUCTURE_NAME = "microflowStructure";
	public static final String LEVEL = "level";
	public static final String NODE = "node";
	public static final String INCLUDE_LATEST_STACKTRACE = "includeLatestStackTrace";

	// internal variable names
	public static final String GATEWAY_OUTPUT_VARIABLE_NAME = "$gatewayOutput";

	/**
	 * Put into the scope by the MicroflowImpl constructor only when the session has a user.
	 */
	public static final String CURRENT_USER_VARIABLE_NAME = "currentUser";

	public static final String LATEST_ERROR = "latestError";
	public static final String LATEST_SOAP_FAULT = "latestSoapFault";
}
